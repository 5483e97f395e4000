// Stand-in for the host platform's HyperLinkClickArgs: a list row's link was clicked.
package kd.bos.form.events;

public class HyperLinkClickArgs {
	private final int rowIndex;
	private final String fieldName;

	public HyperLinkClickArgs(int rowIndex, String fieldName) {
		this.rowIndex = rowIndex;
		this.fieldName = fieldName;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public String getFieldName() {
		return fieldName;
	}
}
