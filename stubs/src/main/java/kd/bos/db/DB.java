// Stand-in for the host platform's DB: SQL with positional parameters on one H2 database (system property kd.db.url).
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;

public class DB {
	public static final String URL = System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
	private static volatile boolean initialized;

	public static Connection openConnection() throws SQLException {
		Connection c = DriverManager.getConnection(URL, "sa", "");
		if (!initialized) {
			init(c);
		}
		return c;
	}

	/** Runs every kdsql/*.sql script on the class path once, the project's and the platform's. */
	private static synchronized void init(Connection c) throws SQLException {
		if (initialized) {
			return;
		}
		initialized = true;
		for (String script : ClassPathFiles.list("kdsql")) {
			try (Statement st = c.createStatement()) {
				for (String sql : ClassPathFiles.read(script).split(";")) {
					if (!sql.isBlank()) {
						st.execute(sql);
					}
				}
			}
		}
	}

	private interface Work<T> {
		T run(Connection c) throws Exception;
	}

	private static <T> T run(Work<T> work) {
		Connection c = TX.current();
		try {
			if (c != null) {
				return work.run(c);
			}
			try (Connection own = openConnection()) {
				return work.run(own);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static Object value(Object v) {
		return v instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) v).getValue() : v;
	}

	/**
	 * Prepares the SQL with each ? that takes a BigDecimal (in any row) cast to DECFLOAT, as the host's databases
	 * take a bound decimal; H2 would otherwise type it from the other operand (such as an INTEGER) and round it.
	 */
	private static PreparedStatement prepare(Connection c, String sql, List<Object[]> params) throws SQLException {
		StringBuilder out = new StringBuilder();
		char quote = 0;
		int index = 0;
		for (char ch : sql.toCharArray()) {
			if (quote != 0) {
				quote = ch == quote ? 0 : quote;
			} else if (ch == '\'' || ch == '"') {
				quote = ch;
			} else if (ch == '?') {
				int i = index++;
				if (params.stream().anyMatch(p -> p != null && i < p.length && value(p[i]) instanceof BigDecimal)) {
					out.append("CAST(? AS DECFLOAT)");
					continue;
				}
			}
			out.append(ch);
		}
		return c.prepareStatement(out.toString());
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object v = value(params[i]);
			if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
				v = new Timestamp(((java.util.Date) v).getTime());
			}
			ps.setObject(i + 1, v);
		}
	}

	/**
	 * The route is not used here; every call runs on the thread's transaction connection or a new
	 * connection to the one database, while the platform runs the SQL on the database that the
	 * route names.
	 */
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return run(c -> {
			try (PreparedStatement ps = prepare(c, sql, Collections.singletonList(params))) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					return handler.handle(rs);
				}
			}
		});
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, DB::toDataSet);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	/** Reads every row of a result set into a data set named by the column labels. */
	public static DataSet toDataSet(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		Field[] fields = new Field[n];
		for (int i = 0; i < n; i++) {
			fields[i] = new Field(md.getColumnLabel(i + 1), DataType.fromSqlType(md.getColumnType(i + 1)));
		}
		List<Object[]> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] row = new Object[n];
			for (int i = 0; i < n; i++) {
				Object v = rs.getObject(i + 1);
				if (v instanceof java.sql.Clob) {
					v = rs.getString(i + 1);
				} else if (v instanceof Timestamp) {
					v = new java.util.Date(((Timestamp) v).getTime());
				}
				row[i] = v;
			}
			rows.add(row);
		}
		return new DataSet(new RowMeta(fields), rows);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return run(c -> {
			try (PreparedStatement ps = prepare(c, sql, Collections.singletonList(params))) {
				bind(ps, params);
				return ps.execute();
			}
		});
	}

	public static int update(DBRoute route, String sql) {
		return run(c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				return ps.executeUpdate();
			}
		});
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		return run(c -> {
			try (PreparedStatement ps = prepare(c, sql, params)) {
				for (Object[] p : params) {
					bind(ps, p);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	/**
	 * Ids here come from a counter in this JVM, seeded from the clock times 1000, so they are
	 * unique only within one process; the platform hands out ids that are unique across its
	 * servers.
	 */
	public static long genGlobalLongId() {
		return IDS.incrementAndGet();
	}

	public static long[] genGlobalLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = genGlobalLongId();
		}
		return ids;
	}

	public static String[] genStringIds(String prefix, int count) {
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = prefix + Long.toString(genGlobalLongId(), 36);
		}
		return ids;
	}
}
