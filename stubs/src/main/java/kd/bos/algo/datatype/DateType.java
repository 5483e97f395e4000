// Stand-in for the host platform's DateType: the data type of java.util.Date values.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
	public DateType() { super("Date"); }
}
