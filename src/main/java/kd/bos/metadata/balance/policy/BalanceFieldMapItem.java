/*
 * Maps one source field to one balance table field, keyed by the target field. valType stores the
 * conversion kind as a string, and occAvbQtyFormula holds a formula as a complex property.
 */
package kd.bos.metadata.balance.policy;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class BalanceFieldMapItem implements Serializable {

	private static final long serialVersionUID = -5000102460202440580L;
	private String sourceField;
	private String targetField;
	/**
	 * The default "0" matches the code of SourceField in BalanceFieldConvertType.
	 */
	private String valType = "0";
	private BalanceFormula occAvbQtyFormula;
	

	@SimplePropertyAttribute
	public String getSourceField() {
		return sourceField;
	}

	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	@SimplePropertyAttribute(isPrimaryKey = true)
	public String getTargetField() {
		return targetField;
	}

	public void setTargetField(String targetField) {
		this.targetField = targetField;
	}

	@SimplePropertyAttribute
	public String getValType() {
		return valType;
	}

	/**
	 * Returns valType unchanged; it has no property annotation, so only valType is exposed as a
	 * property.
	 */
	public String getConvertType() {
		return this.getValType();
	}

	public void setValType(String valType) {
		this.valType = valType;
	}
	
	@ComplexPropertyAttribute
	public BalanceFormula getOccAvbQtyFormula() {
		return occAvbQtyFormula;
	}
	
	public void setOccAvbQtyFormula(BalanceFormula occAvbQtyFormula) {
		this.occAvbQtyFormula = occAvbQtyFormula;
	}
	
}
