// Stand-in for the host platform's NumericType: common parent of the number data types.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public abstract class NumericType extends DataType {
	protected NumericType(String name) { super(name); }
}
