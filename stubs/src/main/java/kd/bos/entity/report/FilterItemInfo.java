// Stand-in for the host platform's FilterItemInfo: one filter value of a report query.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterItemInfo {
	private final String propName;
	private final Object value;

	public FilterItemInfo(String propName, Object value) {
		this.propName = propName;
		this.value = value;
	}

	public String getPropName() {
		return propName;
	}

	public Object getValue() {
		return value;
	}

	/** The value as text; a basedata value gives its primary key. */
	public String getString() {
		Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		return v == null ? null : v.toString();
	}

	public int getInt() {
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(getString().trim());
	}
}
