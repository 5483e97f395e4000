// Stand-in for the host platform's QFilter: a condition on entity property paths, combined left to right with and/or; rendered to SQL by the ORM.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter other) {
		nests.add(new Object[] { "AND", other });
		return this;
	}

	public QFilter or(QFilter other) {
		nests.add(new Object[] { "OR", other });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	/** Resolves a property path to a column expression and converts a value for its column. */
	public interface Resolver {
		String column(String property);

		Object dbValue(String property, Object value);
	}

	/** This filter as SQL; values are appended to params in placeholder order. */
	public String toSql(Resolver resolver, List<Object> params) {
		String sql = own(resolver, params);
		for (Object[] nest : nests) {
			sql = "(" + sql + ") " + nest[0] + " (" + ((QFilter) nest[1]).toSql(resolver, params) + ")";
		}
		return sql;
	}

	private String own(Resolver resolver, List<Object> params) {
		String col = property.matches("-?\\d+") ? property : resolver.column(property);
		switch (cp) {
		case "is null":
			return col + " IS NULL";
		case "is not null":
			return col + " IS NOT NULL";
		case "in":
		case "not in":
			List<Object> values = values(value);
			if (values.isEmpty()) {
				return "in".equals(cp) ? "1 = 0" : "1 = 1";
			}
			for (Object v : values) {
				params.add(property.matches("-?\\d+") ? v : resolver.dbValue(property, v));
			}
			return col + ("in".equals(cp) ? " IN (" : " NOT IN (") + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
		default:
			Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
			params.add(property.matches("-?\\d+") ? v : resolver.dbValue(property, v));
			return col + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase()) + " ?";
		}
	}

	private static List<Object> values(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else if (value != null) {
			list.add(value);
		}
		return list;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
		for (Object[] nest : nests) {
			s.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
		}
		return s.toString();
	}
}
