// Stand-in for the host platform's DataSet: an in-memory table; every operation returns a new data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, AutoCloseable {
	private final RowMeta meta;
	private final List<Object[]> rows;
	private int cursor;

	/** Rows shorter or longer than the meta are padded with nulls or cut. */
	public DataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		int n = meta.getFieldCount();
		this.rows = new ArrayList<>(rows == null ? 0 : rows.size());
		if (rows != null) {
			for (Object[] r : rows) { this.rows.add(r.length == n ? r : Arrays.copyOf(r, n)); }
		}
	}

	private record RowImpl(RowMeta meta, Object[] values) implements Row {
		@Override public Object get(int index) { return values[index]; }
		@Override public Object get(String name) { return values[meta.getFieldIndex(name)]; }
		@Override public String toString() { return Arrays.toString(values); }
	}

	List<Object[]> rows() { return rows; }
	public RowMeta getRowMeta() { return meta; }

	/** Iterates from the first row on every call, independent of hasNext/next. */
	@Override
	public Iterator<Row> iterator() {
		Iterator<Object[]> it = rows.iterator();
		return new Iterator<Row>() {
			@Override public boolean hasNext() { return it.hasNext(); }
			@Override public Row next() { return new RowImpl(meta, it.next()); }
		};
	}

	/** This data set's own cursor. */
	public boolean hasNext() { return cursor < rows.size(); }

	public Row next() {
		if (!hasNext()) { throw new NoSuchElementException(); }
		return new RowImpl(meta, rows.get(cursor++));
	}

	@Override
	public void close() {}

	public DataSet copy() { return new DataSet(meta, rows); }

	/** Appends a column computed by an expression. */
	public DataSet addField(String expr, String name) {
		Expr.Node n = Expr.parse(expr, meta);
		int c = meta.getFieldCount();
		Field[] fields = Arrays.copyOf(meta.getFields(), c + 1);
		fields[c] = new Field(name, n.type);
		List<Object[]> out = new ArrayList<>(rows.size());
		for (Object[] r : rows) {
			Object[] o = Arrays.copyOf(r, c + 1);
			o[c] = Expr.coerce(n.eval(r), n.type);
			out.add(o);
		}
		return new DataSet(new RowMeta(fields), out);
	}

	/** A comma list of "expr [AS] alias" items. */
	public DataSet select(String exprs) { return select(Expr.splitTopLevel(exprs).toArray(new String[0])); }

	/** One "expr [AS] alias" per element. */
	public DataSet select(String[] exprs) {
		List<Expr.Item> items = new ArrayList<>();
		for (String e : exprs) {
			if (e != null && !e.isBlank()) { items.add(Expr.parseItem(e, meta)); }
		}
		Field[] fields = new Field[items.size()];
		for (int i = 0; i < fields.length; i++) { fields[i] = new Field(items.get(i).name(), items.get(i).node().type); }
		List<Object[]> out = new ArrayList<>(rows.size());
		for (Object[] r : rows) {
			Object[] o = new Object[fields.length];
			for (int i = 0; i < o.length; i++) { o[i] = Expr.coerce(items.get(i).node().eval(r), fields[i].getDataType()); }
			out.add(o);
		}
		return new DataSet(new RowMeta(fields), out);
	}

	/** Keeps rows where the condition is true; a blank condition keeps all. */
	public DataSet filter(String expr) {
		if (expr == null || expr.isBlank()) { return copy(); }
		Expr.Node n = Expr.parse(expr, meta);
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : rows) {
			if (Expr.truth(n.eval(r))) { out.add(r); }
		}
		return new DataSet(meta, out);
	}

	public DataSet orderBy(String col) { return orderBy(new String[] { col }); }

	/** Stable sort by "col [ASC|DESC]" items; nulls come first ascending, last descending. */
	public DataSet orderBy(String[] cols) {
		Comparator<Object[]> cmp = (a, b) -> 0;
		for (String spec : cols) {
			if (spec == null || spec.isBlank()) { continue; }
			String[] parts = spec.trim().split("\\s+");
			int i = meta.getFieldIndex(parts[0]);
			boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
			if (parts.length > 2 || parts.length == 2 && !desc && !parts[1].equalsIgnoreCase("ASC")) {
				throw new IllegalArgumentException("Bad order by item: " + spec);
			}
			Comparator<Object[]> c = (a, b) -> Expr.sortCompare(a[i], b[i]);
			cmp = cmp.thenComparing(desc ? c.reversed() : c);
		}
		List<Object[]> out = new ArrayList<>(rows);
		out.sort(cmp);
		return new DataSet(meta, out);
	}

	public GroupbyDataSet groupBy(String[] cols) { return new GroupbyDataSet(this, cols == null ? new String[0] : cols); }
	public JoinDataSet leftJoin(DataSet right) { return new JoinDataSet(this, right); }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(meta.toString());
		for (Object[] r : rows) { sb.append('\n').append(Arrays.toString(r)); }
		return sb.toString();
	}
}
