// Stand-in for the host platform's ListSelectedRowCollection: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
	private static final long serialVersionUID = 1L;

	public Object[] getPrimaryKeyValues() {
		Object[] values = new Object[size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = get(i).getPrimaryKeyValue();
		}
		return values;
	}
}
