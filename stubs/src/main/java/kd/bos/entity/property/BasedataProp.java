// Stand-in for the host platform's BasedataProp: a reference to another entity, stored as its primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BasedataProp extends FieldProp implements IComplexProperty {
	private final String baseEntityId;

	public BasedataProp(String name, String alias, String baseEntityId) {
		super(name, alias, null, null);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public IDataEntityType getComplexType() {
		return MetadataServiceHelper.getDataEntityType(baseEntityId);
	}

	private boolean textKey() {
		return getComplexType().getPrimaryKey() instanceof TextProp;
	}

	@Override
	public String getSqlType() {
		return textKey() ? "VARCHAR(100) DEFAULT ' '" : "BIGINT DEFAULT 0";
	}

	@Override
	public Object toDbValue(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null || value.toString().trim().isEmpty() ? (textKey() ? " " : (Object) 0L) : value;
	}

	@Override
	public Object fromDbValue(Object value) {
		return value;
	}

	@Override
	public DynamicObject loadReference(Object pk) {
		if (pk == null || pk.toString().trim().isEmpty() || "0".equals(pk.toString())) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(pk, baseEntityId);
	}
}
