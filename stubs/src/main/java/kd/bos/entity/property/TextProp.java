// Stand-in for the host platform's TextProp: a field stored as VARCHAR(4000) DEFAULT ' '.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

	public TextProp(String name, String alias) {
		super(name, alias, "VARCHAR(4000) DEFAULT ' '", "");
	}

	/** Blank text is stored as one space, as the platform's databases do. */
	@Override
	public Object toDbValue(Object value) {
		return value == null || value.toString().isEmpty() ? " " : value;
	}
}
