// Stand-in for the host platform's IntegerType: the data type of Integer values.
package kd.bos.algo.datatype;

public class IntegerType extends NumericType {
	public IntegerType() { super("Integer"); }
}
