// Stand-in for the host platform's DecimalProp: a field stored as DECIMAL(23,10) DEFAULT 0.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

	public DecimalProp(String name, String alias) {
		super(name, alias, "DECIMAL(23,10) DEFAULT 0", java.math.BigDecimal.ZERO);
	}
}
