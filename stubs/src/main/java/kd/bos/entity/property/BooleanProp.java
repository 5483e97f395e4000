// Stand-in for the host platform's BooleanProp: a check box stored as '1' or '0'.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

	public BooleanProp(String name, String alias) {
		super(name, alias, "CHAR(1) DEFAULT '0'", Boolean.FALSE);
	}

	@Override
	public Object toDbValue(Object value) {
		return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value) ? "1" : "0";
	}

	@Override
	public Object fromDbValue(Object value) {
		return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString()));
	}
}
