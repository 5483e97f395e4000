// Stand-in for the host platform's EntityType: a runtime entity (or entry) type with its table and properties.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

public class EntityType implements IDataEntityType {
	protected String name;
	protected String alias;
	protected IDataEntityType parent;
	protected LocaleString displayName;
	protected String dbRouteKey;
	protected IDataEntityProperty primaryKey;
	protected final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

	public EntityType(String name) {
		this.name = name;
	}

	public void addProperty(FieldProp prop) {
		prop.setParent(this);
		properties.put(prop.getName().toLowerCase(), prop);
	}

	public void setPrimaryKey(FieldProp prop) {
		addProperty(prop);
		primaryKey = prop;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public Map<String, IDataEntityProperty> getProperties() {
		return properties;
	}

	@Override
	public IDataEntityProperty findProperty(String name) {
		return name == null ? null : properties.get(name.toLowerCase());
	}

	@Override
	public IDataEntityProperty getPrimaryKey() {
		return primaryKey;
	}

	@Override
	public String getDBRouteKey() {
		return dbRouteKey != null || parent == null ? dbRouteKey : parent.getDBRouteKey();
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	@Override
	public String toString() {
		return name;
	}
}
