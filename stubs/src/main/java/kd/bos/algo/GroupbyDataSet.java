// Stand-in for the host platform's GroupbyDataSet: groups rows by columns and collects sums and custom aggregates.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
	private final DataSet src;
	private final int[] keys;
	private final List<Object[]> aggs = new ArrayList<>(); // {column index, output name, CustomAggFunction or null for sum}

	GroupbyDataSet(DataSet src, String[] cols) {
		this.src = src;
		this.keys = new int[cols.length];
		for (int i = 0; i < cols.length; i++) { keys[i] = src.getRowMeta().getFieldIndex(cols[i]); }
	}

	/** Sums a column under its own name; nulls are skipped and a group without values gives null. */
	public GroupbyDataSet sum(String col) {
		int i = src.getRowMeta().getFieldIndex(col);
		aggs.add(new Object[] { i, src.getRowMeta().getField(i).getName(), null });
		return this;
	}

	/** Feeds every value of the column, in row order, to the function. */
	public <T> GroupbyDataSet agg(CustomAggFunction<T> f, String col, String alias) {
		aggs.add(new Object[] { src.getRowMeta().getFieldIndex(col), alias, f });
		return this;
	}

	/** Group columns in order, then the aggregates as added; groups keep first-seen order. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DataSet finish() {
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] r : src.rows()) {
			List<Object> k = new ArrayList<>(keys.length);
			for (int c : keys) { k.add(Expr.keyOf(r[c])); }
			groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
		}
		RowMeta meta = src.getRowMeta();
		Field[] fields = new Field[keys.length + aggs.size()];
		for (int i = 0; i < keys.length; i++) { fields[i] = meta.getField(keys[i]); }
		List<Object[]> out = new ArrayList<>(groups.size());
		for (List<Object[]> g : groups.values()) {
			Object[] o = new Object[fields.length];
			for (int i = 0; i < keys.length; i++) { o[i] = g.get(0)[keys[i]]; }
			out.add(o);
		}
		for (int a = 0; a < aggs.size(); a++) {
			int c = (Integer) aggs.get(a)[0], at = keys.length + a;
			String name = (String) aggs.get(a)[1];
			CustomAggFunction f = (CustomAggFunction) aggs.get(a)[2];
			if (f != null) {
				fields[at] = new Field(name, f.getResultDataType());
				int gi = 0;
				for (List<Object[]> g : groups.values()) {
					Object acc = f.newAggValue();
					for (Object[] r : g) { acc = f.addValue(acc, r[c]); }
					out.get(gi++)[at] = f.getResult(acc);
				}
				continue;
			}
			int kind = Expr.kind(meta.getField(c).getDataType());
			BigDecimal[] sums = new BigDecimal[groups.size()];
			int gi = 0;
			for (List<Object[]> g : groups.values()) {
				for (Object[] r : g) {
					if (r[c] != null) {
						Number n = Expr.num(r[c]);
						kind = Math.max(kind, Expr.kind(n));
						sums[gi] = sums[gi] == null ? Expr.toBD(n) : sums[gi].add(Expr.toBD(n));
					}
				}
				gi++;
			}
			for (BigDecimal s : sums) {
				if (s != null && kind < 2 && s.toBigInteger().bitLength() > (kind == 0 ? 31 : 63)) {
					kind++; // widen when the sum no longer fits
				}
			}
			fields[at] = new Field(name, Expr.numericType(kind < 0 ? 2 : kind));
			for (int i = 0; i < sums.length; i++) {
				out.get(i)[at] = sums[i] == null ? null : kind == 0 ? (Object) sums[i].intValue()
						: kind == 1 ? (Object) sums[i].longValue() : sums[i];
			}
		}
		return new DataSet(new RowMeta(fields), out);
	}
}
