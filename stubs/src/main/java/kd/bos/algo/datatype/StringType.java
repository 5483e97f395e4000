// Stand-in for the host platform's StringType: the data type of String values.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
	public StringType() { super("String"); }
}
