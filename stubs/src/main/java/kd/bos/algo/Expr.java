// Stand-in for the host platform's data set expressions: parses and evaluates select, addField and filter text.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.StringType;

/**
 * Grammar: or := and (OR and)*; and := not (AND not)*; not := NOT not | cmp;
 * cmp := add [(= | != | <> | > | >= | < | <=) add | IS [NOT] NULL]; add := mul ((+|-) mul)*;
 * mul := unary ((*|/) unary)*; unary := - unary | primary; primary := number | 'string' | NULL |
 * TRUE | FALSE | ( or ) | CASE [x] (WHEN a THEN b)+ [ELSE c] END | CAST ( or AS type ) | column.
 * Keywords ignore case. Comparisons with null are false; arithmetic with null gives null.
 */
final class Expr {
	private Expr() {}

	/** A compiled expression: its static result type and its evaluator over a row's values. */
	static final class Node {
		final DataType type;
		final Function<Object[], Object> f;
		int col = -1;
		boolean nullLit;

		Node(DataType type, Function<Object[], Object> f) {
			this.type = type;
			this.f = f;
		}

		Object eval(Object[] row) { return f.apply(row); }
	}

	/** A select item: its expression and output column name. */
	record Item(Node node, String name) {}

	static Node parse(String text, RowMeta meta) {
		Parser p = new Parser(text, meta);
		Node n = p.or();
		p.expectEnd();
		return n;
	}

	/** Parses "expr [AS] alias"; without alias a column keeps its name, anything else is named by its text. */
	static Item parseItem(String text, RowMeta meta) {
		Parser p = new Parser(text, meta);
		Node n = p.or();
		if (p.atEnd()) { return new Item(n, n.col >= 0 ? meta.getField(n.col).getName() : text.trim()); }
		p.kw("AS");
		Tok t = p.next();
		if (t.kind != 'i' && t.kind != 's') { throw p.error("alias expected"); }
		p.expectEnd();
		return new Item(n, t.kind == 's' ? (String) t.val : t.text);
	}

	/** Splits at commas outside quotes and parentheses; blank parts are dropped. */
	static List<String> splitTopLevel(String s) {
		List<String> out = new ArrayList<>();
		int depth = 0, start = 0;
		boolean quoted = false;
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : ',';
			quoted ^= c == '\'';
			depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
			if (!quoted && depth == 0 && c == ',') {
				if (!s.substring(start, i).isBlank()) { out.add(s.substring(start, i)); }
				start = i + 1;
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- tokens and parser

	/** kind: i ident, n number, s string, o operator, e end. */
	private record Tok(char kind, String text, Object val) {}

	private static final Pattern TOKEN = Pattern.compile("\\s*(?:([\\p{L}_][\\p{L}\\p{N}_.]*)|(\\d+(?:\\.\\d*)?|\\.\\d+)"
			+ "|'((?:[^']|'')*)'|(!=|<>|>=|<=|[=<>+\\-*/(),]))");

	private static final class Parser {
		final String src;
		final RowMeta meta;
		final List<Tok> toks = new ArrayList<>();
		int pos;

		Parser(String src, RowMeta meta) {
			this.src = src;
			this.meta = meta;
			Matcher m = TOKEN.matcher(src);
			int at = 0;
			while (m.region(at, src.length()).lookingAt()) {
				String t = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(4);
				toks.add(m.group(1) != null ? new Tok('i', t, null) : m.group(2) != null ? new Tok('n', t, number(t))
						: m.group(4) != null ? new Tok('o', t, null) : new Tok('s', m.group(3), m.group(3).replace("''", "'")));
				at = m.end();
			}
			if (!src.substring(at).isBlank()) {
				throw new IllegalArgumentException("Unexpected text '" + src.substring(at).trim() + "' in expression: " + src);
			}
			toks.add(new Tok('e', "", null));
		}

		/** Integer, else Long when too big, else BigDecimal; decimals are BigDecimal. */
		private static Object number(String t) {
			try {
				long v = Long.parseLong(t);
				return v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
			} catch (NumberFormatException e) {
				return new BigDecimal(t);
			}
		}

		IllegalArgumentException error(String msg) {
			return new IllegalArgumentException(msg + " at '" + toks.get(pos).text + "' in expression: " + src);
		}

		Tok peek() { return toks.get(pos); }
		boolean atEnd() { return peek().kind == 'e'; }
		boolean isKw(String k) { return peek().kind == 'i' && peek().text.equalsIgnoreCase(k); }
		boolean kw(String k) { return isKw(k) && ++pos > 0; }
		boolean op(String o) { return peek().kind == 'o' && peek().text.equals(o) && ++pos > 0; }
		void expect(boolean found, String what) { if (!found) { throw error(what + " expected"); } }
		void expectEnd() { expect(atEnd(), "end"); }

		Tok next() {
			Tok t = toks.get(pos);
			pos += t.kind == 'e' ? 0 : 1;
			return t;
		}

		Node or() {
			Node l = and();
			while (kw("OR")) {
				Node a = l, b = and();
				l = new Node(DataType.BooleanType, r -> truth(a.eval(r)) || truth(b.eval(r)));
			}
			return l;
		}

		Node and() {
			Node l = not();
			while (kw("AND")) {
				Node a = l, b = not();
				l = new Node(DataType.BooleanType, r -> truth(a.eval(r)) && truth(b.eval(r)));
			}
			return l;
		}

		Node not() {
			if (kw("NOT")) {
				Node a = not();
				return new Node(DataType.BooleanType, r -> !truth(a.eval(r)));
			}
			Node a = add();
			if (kw("IS")) {
				boolean negate = kw("NOT");
				expect(kw("NULL"), "NULL");
				return new Node(DataType.BooleanType, r -> (a.eval(r) == null) != negate);
			}
			for (String o : new String[] { "=", "!=", "<>", ">=", "<=", ">", "<" }) {
				if (op(o)) {
					Node b = add();
					return new Node(DataType.BooleanType, r -> compareOp(o, a.eval(r), b.eval(r)));
				}
			}
			return a;
		}

		Node add() {
			Node l = mul();
			for (char o; (o = op("+") ? '+' : op("-") ? '-' : 0) != 0;) { l = arithNode(o, l, mul()); }
			return l;
		}

		Node mul() {
			Node l = unary();
			for (char o; (o = op("*") ? '*' : op("/") ? '/' : 0) != 0;) { l = arithNode(o, l, unary()); }
			return l;
		}

		Node unary() {
			if (op("-")) {
				Node a = unary();
				return new Node(a.type instanceof NumericType ? a.type : DataType.AnyType, r -> negate(a.eval(r)));
			}
			return primary();
		}

		Node primary() {
			if (op("(")) {
				Node n = or();
				expect(op(")"), "')'");
				return n;
			}
			Tok t = peek();
			if (t.kind == 'n' || t.kind == 's') {
				pos++;
				return literal(t.val);
			}
			expect(t.kind == 'i', "operand");
			pos++;
			String u = t.text.toUpperCase(Locale.ROOT);
			if (u.equals("NULL")) {
				Node n = new Node(DataType.AnyType, r -> null);
				n.nullLit = true;
				return n;
			} else if (u.equals("TRUE") || u.equals("FALSE")) {
				return literal(u.equals("TRUE"));
			} else if (u.equals("CASE")) {
				return caseExpr();
			} else if (u.equals("CAST") && op("(")) {
				Node a = or();
				expect(kw("AS"), "AS");
				DataType target = castType(next().text);
				expect(op(")"), "')'");
				return new Node(target, r -> cast(a.eval(r), target));
			}
			int i = meta.getFieldIndex(t.text);
			Node n = new Node(meta.getField(i).getDataType(), r -> r[i]);
			n.col = i;
			return n;
		}

		private Node caseExpr() {
			Node subject = isKw("WHEN") ? null : or();
			List<Node> conds = new ArrayList<>(), vals = new ArrayList<>();
			while (kw("WHEN")) {
				conds.add(or());
				expect(kw("THEN"), "THEN");
				vals.add(or());
			}
			expect(!conds.isEmpty(), "WHEN");
			Node els = kw("ELSE") ? or() : null;
			expect(kw("END"), "END");
			List<Node> branches = new ArrayList<>(vals);
			if (els != null) { branches.add(els); }
			return new Node(caseType(branches), r -> {
				Object s = subject == null ? null : subject.eval(r);
				for (int k = 0; k < conds.size(); k++) {
					Object c = conds.get(k).eval(r);
					if (subject == null ? truth(c) : s != null && c != null && compare(s, c) == 0) {
						return vals.get(k).eval(r);
					}
				}
				return els == null ? null : els.eval(r);
			});
		}

		private DataType castType(String name) {
			switch (name.toUpperCase(Locale.ROOT)) {
			case "STRING": case "VARCHAR": case "CHAR": case "NVARCHAR": return DataType.StringType;
			case "INTEGER": case "INT": return DataType.IntegerType;
			case "LONG": case "BIGINT": return DataType.LongType;
			case "BIGDECIMAL": case "DECIMAL": case "NUMERIC": case "DOUBLE": return DataType.BigDecimalType;
			case "BOOLEAN": return DataType.BooleanType;
			case "DATE": case "TIMESTAMP": return DataType.DateType;
			default: pos--; throw error("unknown cast type");
			}
		}
	}

	private static Node literal(Object v) { return new Node(DataType.fromValue(v), r -> v); }

	private static Node arithNode(char o, Node a, Node b) {
		DataType t = o == '+' && (a.type instanceof StringType || b.type instanceof StringType) ? DataType.StringType
				: kind(a.type) < 0 || kind(b.type) < 0 ? DataType.AnyType : numericType(Math.max(kind(a.type), kind(b.type)));
		return new Node(t, r -> arith(o, a.eval(r), b.eval(r)));
	}

	// ---------------------------------------------------------------- static typing

	/** 0 Integer, 1 Long, 2 BigDecimal, -1 not numeric. */
	static int kind(DataType t) {
		return t instanceof IntegerType ? 0 : t instanceof LongType ? 1 : t instanceof BigDecimalType ? 2 : -1;
	}

	static DataType numericType(int kind) {
		return kind == 0 ? DataType.IntegerType : kind == 1 ? DataType.LongType : DataType.BigDecimalType;
	}

	/** The widest numeric type when all non-null branches are numeric, else the first non-null branch's type. */
	static DataType caseType(List<Node> branches) {
		DataType first = null;
		int k = -1;
		boolean allNumeric = true;
		for (Node n : branches) {
			if (!n.nullLit) {
				first = first == null ? n.type : first;
				allNumeric &= kind(n.type) >= 0;
				k = Math.max(k, kind(n.type));
			}
		}
		return first == null ? DataType.AnyType : allNumeric ? numericType(k) : first;
	}

	// ---------------------------------------------------------------- values

	/** 0 Integer/Short/Byte, 1 Long, 2 any other number. */
	static int kind(Number n) {
		return n instanceof Integer || n instanceof Short || n instanceof Byte ? 0 : n instanceof Long ? 1 : 2;
	}

	static Number num(Object v) { return v instanceof Number ? (Number) v : toBD(v); }

	static BigDecimal toBD(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		} else if (v instanceof Number && kind((Number) v) < 2) {
			return BigDecimal.valueOf(((Number) v).longValue());
		} else if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		} else if (v instanceof Number || v instanceof String) {
			return new BigDecimal(v.toString().trim());
		} else if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		throw new IllegalArgumentException("Not a number: " + v + " (" + v.getClass().getName() + ")");
	}

	static boolean truth(Object v) { return Boolean.TRUE.equals(v); }

	static String str(Object v) {
		return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	static Object negate(Object v) {
		Number n = v == null ? null : num(v);
		return n == null ? null : kind(n) == 0 ? (Object) (-n.intValue()) : kind(n) == 1 ? (Object) (-n.longValue()) : toBD(n).negate();
	}

	/** + concatenates when a side is a String; numbers keep Integer, Long or BigDecimal; null or x/0 give null. */
	static Object arith(char op, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		} else if (op == '+' && (a instanceof String || b instanceof String)) {
			return str(a) + str(b);
		}
		Number x = num(a), y = num(b);
		int k = Math.max(kind(x), kind(y));
		if (k == 0) {
			int p = x.intValue(), q = y.intValue();
			return op == '+' ? p + q : op == '-' ? p - q : op == '*' ? p * q : q == 0 ? null : (Object) (p / q);
		} else if (k == 1) {
			long p = x.longValue(), q = y.longValue();
			return op == '+' ? p + q : op == '-' ? p - q : op == '*' ? p * q : q == 0 ? null : (Object) (p / q);
		}
		BigDecimal p = toBD(x), q = toBD(y);
		return op == '+' ? p.add(q) : op == '-' ? p.subtract(q) : op == '*' ? p.multiply(q)
				: q.signum() == 0 ? null : p.divide(q, 10, RoundingMode.HALF_UP);
	}

	/** Orders two non-null values: numbers by value, dates by time, same-class comparables naturally, else by text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return toBD(a).compareTo(toBD(b));
		} else if ((a instanceof Number && b instanceof String) || (a instanceof String && b instanceof Number)) {
			try {
				return toBD(a).compareTo(toBD(b));
			} catch (NumberFormatException e) {
				return a.toString().compareTo(b.toString());
			}
		} else if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		} else if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	/** Null sorts first. */
	static int sortCompare(Object a, Object b) { return a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b); }

	static boolean compareOp(String op, Object a, Object b) {
		if (a == null || b == null) { return false; }
		int c = compare(a, b);
		switch (op) {
		case "=": return c == 0;
		case "!=": case "<>": return c != 0;
		case ">": return c > 0;
		case ">=": return c >= 0;
		case "<": return c < 0;
		default: return c <= 0;
		}
	}

	/** A value usable as a hash key so that equal numbers of different classes (1, 1L, 1.0) match. */
	static Object keyOf(Object v) {
		if (v instanceof Number) {
			try {
				return toBD(v).stripTrailingZeros();
			} catch (NumberFormatException e) {
				return v; // NaN or infinity
			}
		}
		return v instanceof Date ? (Object) ((Date) v).getTime() : v;
	}

	static Object cast(Object v, DataType t) {
		if (v == null) {
			return null;
		} else if (t instanceof StringType) {
			return str(v);
		} else if (t instanceof IntegerType) {
			return v instanceof Integer ? v : (Object) (v instanceof Number ? ((Number) v).intValue() : toBD(v).intValue());
		} else if (t instanceof LongType) {
			return v instanceof Long ? v : (Object) (v instanceof Number ? ((Number) v).longValue() : toBD(v).longValue());
		} else if (t instanceof BigDecimalType) {
			return toBD(v);
		} else if (t instanceof BooleanType) {
			return v instanceof Boolean ? v : v instanceof String
					? (Object) (((String) v).trim().equalsIgnoreCase("true") || ((String) v).trim().equals("1")) : (Object) (toBD(v).signum() != 0);
		} else if (t instanceof DateType) {
			if (v instanceof Date) {
				return v;
			} else if (v instanceof java.time.LocalDateTime) {
				return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
			} else if (v instanceof java.time.LocalDate) {
				return java.sql.Date.valueOf((java.time.LocalDate) v);
			}
			throw new IllegalArgumentException("Not a date: " + v);
		}
		return v;
	}

	/** Widens a number to the column's numeric type, so values agree with the row meta; never narrows. */
	static Object coerce(Object v, DataType t) {
		if (!(v instanceof Number) || v instanceof Integer && t instanceof IntegerType || v instanceof Long && t instanceof LongType) {
			return v;
		}
		boolean widen = t instanceof BigDecimalType ? !(v instanceof BigDecimal) : t instanceof LongType ? kind((Number) v) == 0
				: t instanceof IntegerType && (v instanceof Short || v instanceof Byte);
		return widen ? cast(v, t) : v;
	}
}
