package kd.bos.metadata.balance.policy;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Pairs a balance table field name with its key; unlike BalanceFieldPolicy, the constructor takes
 * the name first, then the key.
 */
public class BalanceOtherField {
	
	private String fieldName;
	private String fieldKey;
	
	public BalanceOtherField() {
	}
	
	public BalanceOtherField(String fieldName, String fieldKey) {
		this.fieldName = fieldName;
		this.fieldKey = fieldKey;
	}
	
	@SimplePropertyAttribute
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@SimplePropertyAttribute
	public String getFieldKey() {
		return fieldKey;
	}
	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

}
