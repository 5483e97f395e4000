// Stand-in for the host platform's JoinDataSet: a left join of two data sets on equal column values.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
	private final DataSet left, right;
	private final List<int[]> on = new ArrayList<>();
	private String[] leftNames, rightNames;

	JoinDataSet(DataSet left, DataSet right) {
		this.left = left;
		this.right = right;
	}

	/** Adds a pair of columns that must be equal; several calls must all match. */
	public JoinDataSet on(String leftCol, String rightCol) {
		on.add(new int[] { left.getRowMeta().getFieldIndex(leftCol), right.getRowMeta().getFieldIndex(rightCol) });
		return this;
	}

	/** The output columns; without this call all columns of both sides are kept. */
	public JoinDataSet select(String[] leftNames, String[] rightNames) {
		this.leftNames = leftNames;
		this.rightNames = rightNames;
		return this;
	}

	/**
	 * Every left row is kept in order; each matching right row gives one output row, in right
	 * order; without a match the right columns are null. A null key value never matches.
	 */
	public DataSet finish() {
		RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
		int[] li = indexes(lm, leftNames), ri = indexes(rm, rightNames);
		Field[] fields = new Field[li.length + ri.length];
		for (int i = 0; i < li.length; i++) { fields[i] = lm.getField(li[i]); }
		for (int i = 0; i < ri.length; i++) {
			fields[li.length + i] = rm.getField(ri[i]);
		}
		Map<List<Object>, List<Object[]>> index = new HashMap<>();
		for (Object[] r : right.rows()) {
			List<Object> k = key(r, 1);
			if (k != null) { index.computeIfAbsent(k, x -> new ArrayList<>()).add(r); }
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] l : left.rows()) {
			List<Object> k = key(l, 0);
			List<Object[]> matches = k == null ? null : index.get(k);
			if (matches == null) {
				matches = new ArrayList<>();
				matches.add(null);
			}
			for (Object[] r : matches) {
				Object[] o = new Object[fields.length];
				for (int i = 0; i < li.length; i++) { o[i] = l[li[i]]; }
				for (int i = 0; r != null && i < ri.length; i++) {
					o[li.length + i] = r[ri[i]];
				}
				out.add(o);
			}
		}
		return new DataSet(new RowMeta(fields), out);
	}

	private List<Object> key(Object[] row, int side) {
		List<Object> k = new ArrayList<>(on.size());
		for (int[] pair : on) {
			Object v = row[pair[side]];
			if (v == null) { return null; }
			k.add(Expr.keyOf(v));
		}
		return k;
	}

	private static int[] indexes(RowMeta meta, String[] names) {
		int n = names == null ? meta.getFieldCount() : names.length;
		int[] idx = new int[n];
		for (int i = 0; i < n; i++) { idx[i] = names == null ? i : meta.getFieldIndex(names[i]); }
		return idx;
	}
}
