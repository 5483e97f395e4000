// Stand-in for the host platform's field property: name, column, caption, split-table group, SQL type and default.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty {
	protected String name;
	protected String alias;
	protected LocaleString displayName;
	protected IDataEntityType parent;
	protected String tableGroup;
	protected String sqlType;
	protected Object defaultValue;

	public FieldProp(String name, String alias, String sqlType, Object defaultValue) {
		this.name = name;
		this.alias = alias;
		this.sqlType = sqlType;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public String getTableGroup() {
		return tableGroup;
	}

	public void setTableGroup(String tableGroup) {
		this.tableGroup = tableGroup == null || tableGroup.trim().isEmpty() ? null : tableGroup;
	}

	/** The column's SQL type and default, as in CREATE TABLE. */
	public String getSqlType() {
		return sqlType;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** The value as written to the column. */
	public Object toDbValue(Object value) {
		return value == null ? defaultValue : value;
	}

	/** The value as read from the column. */
	public Object fromDbValue(Object value) {
		return value == null ? defaultValue : value;
	}
}
