// Stand-in for the host platform's LongType: the data type of Long values.
package kd.bos.algo.datatype;

public class LongType extends NumericType {
	public LongType() { super("Long"); }
}
