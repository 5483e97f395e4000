// Stand-in for the host platform's EntryGrid: an entry's grid; its selected rows are given as the rows' entry ids.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntryGrid extends Control {
	private int[] selectedRows = new int[0];

	/** Selects rows by index, as a user would in the grid. */
	public void selectRows(int... rows) {
		selectedRows = rows;
	}

	/** The entry ids of the selected rows. */
	public long[] getAllSelectRows() {
		DynamicObjectCollection rows = getView().getModel().getDataEntity(true).getDynamicObjectCollection(getKey());
		long[] ids = new long[selectedRows.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((Number) rows.get(selectedRows[i]).getPkValue()).longValue();
		}
		return ids;
	}
}
