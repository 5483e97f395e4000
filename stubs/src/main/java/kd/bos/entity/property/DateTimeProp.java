// Stand-in for the host platform's DateTimeProp: a field stored as TIMESTAMP.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

	public DateTimeProp(String name, String alias) {
		super(name, alias, "TIMESTAMP", null);
	}
}
