// Stand-in for the host platform's IntegerProp: a field stored as INT DEFAULT 0.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

	public IntegerProp(String name, String alias) {
		super(name, alias, "INT DEFAULT 0", 0);
	}
}
