package kd.bos.metadata.balance.policy;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Pairs a field key with a display name; the two-argument constructor takes the key first, then
 * the name.
 */
public class BalanceFieldPolicy {

	private String fieldKey;
	private String fieldName;
	
	@SimplePropertyAttribute
	public String getFieldKey() {
		return fieldKey;
	}
	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	@SimplePropertyAttribute
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	public BalanceFieldPolicy(String fieldKey, String fieldName) {
		this.fieldKey = fieldKey;
		this.fieldName = fieldName;
	}
	public BalanceFieldPolicy() {
	}
	
}
