// Stand-in for the host platform's AnyType: the data type of values of unknown or mixed type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class AnyType extends DataType {
	public AnyType() { super("Any"); }
}
