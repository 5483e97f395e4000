// Stand-in for the host platform's RowMeta: the ordered columns of a data set, looked up by name ignoring case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
	private final Field[] fields;
	private final Map<String, Integer> index = new HashMap<>();

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
		for (int i = 0; i < this.fields.length; i++) {
			index.putIfAbsent(this.fields[i].getName().toLowerCase(Locale.ROOT), i);
		}
	}

	public Field[] getFields() { return fields.clone(); }

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < names.length; i++) { names[i] = fields[i].getName(); }
		return names;
	}

	public int getFieldCount() { return fields.length; }
	public Field getField(int i) { return fields[i]; }

	/** The first column of that name, ignoring case; throws when there is none. */
	public Field getField(String name) { return fields[getFieldIndex(name)]; }
	public int getFieldIndex(String name) {
		Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
		if (i == null) {
			throw new IllegalArgumentException("Field not found: " + name + " in " + String.join(",", getFieldNames()));
		}
		return i;
	}

	@Override public String toString() { return java.util.Arrays.toString(fields); }
}
