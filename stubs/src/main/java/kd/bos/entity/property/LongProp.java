// Stand-in for the host platform's LongProp: a field stored as BIGINT DEFAULT 0.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

	public LongProp(String name, String alias) {
		super(name, alias, "BIGINT DEFAULT 0", 0L);
	}
}
