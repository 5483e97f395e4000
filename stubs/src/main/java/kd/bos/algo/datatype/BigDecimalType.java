// Stand-in for the host platform's BigDecimalType: the data type of BigDecimal values.
package kd.bos.algo.datatype;

public class BigDecimalType extends NumericType {
	public BigDecimalType() { super("BigDecimal"); }
}
