// Stand-in for the host platform's DynamicObject: the values of one entity row, typed by its entity type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {
	private final IDataEntityType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private DynamicObject parent;

	public DynamicObject(IDataEntityType type) {
		this.type = type;
		for (IDataEntityProperty p : type.getProperties().values()) {
			if (!(p instanceof ICollectionProperty)) {
				values.put(p.getName().toLowerCase(), p.getDefaultValue());
			}
		}
	}

	public IDataEntityType getDataEntityType() {
		return type;
	}

	public DynamicObject getParent() {
		return parent;
	}

	public void setParent(DynamicObject parent) {
		this.parent = parent;
	}

	private IDataEntityProperty prop(String name) {
		IDataEntityProperty p = type.getProperties().get(name.toLowerCase());
		if (p == null) {
			throw new IllegalArgumentException("属性不存在: " + type.getName() + "." + name);
		}
		return p;
	}

	public boolean containsProperty(String name) {
		return type.getProperties().containsKey(name.toLowerCase());
	}

	public Object get(String name) {
		IDataEntityProperty p = prop(name);
		String k = p.getName().toLowerCase();
		Object v = values.get(k);
		if (p instanceof ICollectionProperty && v == null) {
			v = new DynamicObjectCollection(((ICollectionProperty) p).getItemType(), this);
			values.put(k, v);
		} else if (p instanceof IComplexProperty && v != null && !(v instanceof DynamicObject)) {
			v = ((IComplexProperty) p).loadReference(v);
			values.put(k, v);
		}
		return v;
	}

	/** The stored value, without loading a referenced object: the reference's primary key. */
	public Object getRaw(String name) {
		IDataEntityProperty p = prop(name);
		Object v = values.get(p.getName().toLowerCase());
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	/**
	 * Only stores the value; no change state is kept, unlike the platform object, which records
	 * changed properties.
	 */
	public void set(String name, Object value) {
		IDataEntityProperty p = prop(name);
		if (value == null && !(p instanceof IComplexProperty) && !(p instanceof ICollectionProperty)) {
			value = p.getDefaultValue();
		}
		values.put(p.getName().toLowerCase(), value);
	}

	public Object getPkValue() {
		IDataEntityProperty pk = type.getPrimaryKey();
		return pk == null ? null : values.get(pk.getName().toLowerCase());
	}

	public void setPkValue(Object value) {
		values.put(type.getPrimaryKey().getName().toLowerCase(), value);
	}

	public String getString(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		return v == null ? null : v.toString();
	}

	public int getInt(String name) {
		Object v = get(name);
		return v == null || "".equals(v.toString().trim()) ? 0
				: v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
	}

	public long getLong(String name) {
		Object v = get(name);
		return v == null || "".equals(v.toString().trim()) ? 0L
				: v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public ILocaleString getLocaleString(String name) {
		Object v = get(name);
		return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
