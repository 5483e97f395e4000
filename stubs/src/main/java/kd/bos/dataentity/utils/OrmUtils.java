// Stand-in for the host platform's OrmUtils: maps a class annotated with @DataEntityTypeAttribute and @SimplePropertyAttribute to a table type.
package kd.bos.dataentity.utils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;

public class OrmUtils {
	private static final Map<Class<?>, IDataEntityType> TYPES = new ConcurrentHashMap<>();

	public static IDataEntityType getDataEntityType(Class<?> type) {
		return TYPES.computeIfAbsent(type, OrmUtils::build);
	}

	private static IDataEntityType build(Class<?> cls) {
		PojoType type = new PojoType(cls);
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			DataEntityTypeAttribute a = c.getAnnotation(DataEntityTypeAttribute.class);
			if (a != null) {
				type.setAlias(a.tableName());
				type.setDBRouteKey(a.dbRouteKey());
				break;
			}
		}
		// Only getters with @SimplePropertyAttribute and a non-empty alias become properties;
		// @ComplexPropertyAttribute and @CollectionPropertyAttribute are never read here, while
		// the platform's ORM also maps such references and entries.
		for (Method getter : cls.getMethods()) {
			SimplePropertyAttribute a = getter.getAnnotation(SimplePropertyAttribute.class);
			if (a == null || a.isDbIgnore() || a.alias().isEmpty() || getter.getParameterCount() > 0) {
				continue;
			}
			String name = getter.getName().replaceFirst("^(get|is)", "");
			try {
				Method setter = cls.getMethod("set" + name, getter.getReturnType());
				PojoProp p = new PojoProp(name, a.alias(), getter, setter, a.dbType());
				if (a.isPrimaryKey()) {
					type.setPrimaryKey(p);
				} else {
					type.addProperty(p);
				}
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException("no setter for " + cls.getName() + "." + name, e);
			}
		}
		return type;
	}

	/** The type of a mapped class. */
	public static class PojoType extends EntityType {
		private final Class<?> javaType;

		PojoType(Class<?> javaType) {
			super(javaType.getSimpleName());
			this.javaType = javaType;
		}

		public Class<?> getJavaType() {
			return javaType;
		}
	}

	/** A mapped property: getter, setter and the column's JDBC type. */
	public static class PojoProp extends FieldProp {
		private final Method getter;
		private final Method setter;
		private final int dbType;

		PojoProp(String name, String alias, Method getter, Method setter, int dbType) {
			super(name, alias, null, null);
			this.getter = getter;
			this.setter = setter;
			this.dbType = dbType;
		}

		/** The column value of the object's property; booleans in CHAR columns as '1'/'0'. */
		public Object read(Object obj) {
			try {
				Object v = getter.invoke(obj);
				if (v instanceof Boolean) {
					v = (Boolean) v ? "1" : "0";
				}
				return v;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Sets the property from a column value, converted to the setter's type. */
		public void write(Object obj, Object v) {
			Class<?> t = setter.getParameterTypes()[0];
			if (v == null && t.isPrimitive()) {
				return;
			}
			if (v != null) {
				if (t == boolean.class || t == Boolean.class) {
					v = "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString());
				} else if (t == String.class) {
					v = v.toString();
				} else if ((t == long.class || t == Long.class) && v instanceof Number) {
					v = ((Number) v).longValue();
				} else if ((t == int.class || t == Integer.class) && v instanceof Number) {
					v = ((Number) v).intValue();
				} else if (t == java.util.Date.class && v instanceof java.util.Date) {
					v = new java.util.Date(((java.util.Date) v).getTime());
				}
			}
			try {
				setter.invoke(obj, v);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		public int getDbType() {
			return dbType;
		}
	}
}
