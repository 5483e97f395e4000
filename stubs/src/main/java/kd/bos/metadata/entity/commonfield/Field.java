// Stand-in for the host platform's design Field: key, column, split-table suffix and balance biz data type.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.balance.IBalanceField;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T extends FieldProp> extends EntityItem<T> implements IBalanceField {
	private static final long serialVersionUID = 1L;
	private String fieldName;
	private String suffix;
	private String bizDataType;
	private String defValue;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public String getBizDataType() {
		return bizDataType;
	}

	public void setBizDataType(String bizDataType) {
		this.bizDataType = bizDataType;
	}

	/** The value a new object's field starts with (text and combo fields). */
	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	/** The runtime property of this field. */
	public T createDynamicProperty() {
		T prop = createProp(getKey(), getFieldName());
		prop.setDisplayName(getName());
		prop.setTableGroup(getSuffix());
		if (defValue != null) {
			prop.setDefaultValue(defValue);
		}
		return prop;
	}

	protected abstract T createProp(String key, String column);
}
