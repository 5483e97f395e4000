// Stand-in for the host platform's FilterBuilder: turns simple filter rows into one QFilter, typed by the entity's fields.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
	private static final List<String> COMPARES = Arrays.asList("=", "!=", ">", ">=", "<", "<=", "in", "like",
			"is null", "is not null");
	private final MainEntityType type;
	private final FilterCondition fc;
	private QFilter qFilter;
	private List<Object> tokens;
	private int pos;

	public FilterBuilder(MainEntityType type, FilterCondition fc) {
		this.type = type;
		this.fc = fc;
	}

	/**
	 * Builds the filter: brackets group, "and" binds tighter than "or", and a row's logic joins it
	 * to the next row. Rows without a field name are skipped. No rows give a null filter.
	 */
	public void buildFilter() {
		tokens = new ArrayList<>();
		List<SimpleFilterRow> rows = new ArrayList<>();
		if (fc != null && fc.getFilterRow() != null) {
			fc.getFilterRow().stream().filter(r -> r != null && !isBlank(r.getFieldName())).forEach(rows::add);
		}
		for (int i = 0; i < rows.size(); i++) {
			SimpleFilterRow row = rows.get(i);
			repeat("(", row.getLeftBracket());
			tokens.add(row);
			repeat(")", row.getRightBracket());
			if (i < rows.size() - 1) {
				tokens.add("or".equalsIgnoreCase(trim(row.getLogic())) ? "or" : "and");
			}
		}
		pos = 0;
		qFilter = tokens.isEmpty() ? null : orExpr();
		if (pos < tokens.size()) {
			throw new KDBizException("Filter brackets do not match: unexpected \")\".");
		}
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	private void repeat(String bracket, String text) {
		if (text != null) {
			for (char c : text.toCharArray()) {
				if (c == bracket.charAt(0)) {
					tokens.add(bracket);
				}
			}
		}
	}

	private Object peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private QFilter orExpr() {
		QFilter f = andExpr();
		while ("or".equals(peek())) {
			pos++;
			f = f.or(andExpr());
		}
		return f;
	}

	private QFilter andExpr() {
		QFilter f = factor();
		while ("and".equals(peek())) {
			pos++;
			f = f.and(factor());
		}
		return f;
	}

	private QFilter factor() {
		Object t = peek();
		pos++;
		if ("(".equals(t)) {
			QFilter f = orExpr();
			if (!")".equals(peek())) {
				throw new KDBizException("Filter brackets do not match: missing \")\".");
			}
			pos++;
			return f;
		}
		if (t instanceof SimpleFilterRow) {
			return toQFilter((SimpleFilterRow) t);
		}
		throw new KDBizException("Filter brackets do not match: unexpected " + (t == null ? "end" : "\"" + t + "\"") + ".");
	}

	private QFilter toQFilter(SimpleFilterRow row) {
		String field = row.getFieldName().trim();
		IDataEntityProperty prop = resolve(field);
		String cp = trim(row.getCompareType()).toLowerCase().replaceAll("\\s+", " ");
		if ("<>".equals(cp)) {
			cp = "!=";
		}
		if (!COMPARES.contains(cp)) {
			throw new KDBizException("Unsupported compare type \"" + row.getCompareType() + "\" for field " + field + ".");
		}
		Object value;
		if (cp.startsWith("is ")) {
			value = null;
		} else if ("like".equals(cp)) {
			value = row.getValue();
		} else if ("in".equals(cp)) {
			List<Object> values = new ArrayList<>();
			for (String v : trim(row.getValue()).split(",")) {
				if (!v.trim().isEmpty()) {
					values.add(convert(field, prop, v.trim()));
				}
			}
			value = values;
		} else {
			value = convert(field, prop, row.getValue());
		}
		return new QFilter(row.getFieldName(), cp, value);
	}

	/** The property at the end of a path that walks through entries and base data. */
	private IDataEntityProperty resolve(String field) {
		String[] segs = field.split("\\.");
		IDataEntityType t = type;
		IDataEntityProperty p = null;
		for (int i = 0; i < segs.length; i++) {
			p = t == null ? null : t.findProperty(segs[i]);
			if (p == null) {
				throw new KDBizException("Filter field " + field + " does not exist in entity " + type.getName() + ".");
			}
			if (i < segs.length - 1) {
				if (p instanceof ICollectionProperty) {
					t = ((ICollectionProperty) p).getItemType();
				} else if (p instanceof BasedataProp) {
					t = ((BasedataProp) p).getComplexType();
				} else {
					t = null;
				}
			}
		}
		return p;
	}

	private static Object convert(String field, IDataEntityProperty prop, String value) {
		if (value == null) {
			return null;
		}
		try {
			if (prop instanceof DecimalProp) {
				return new BigDecimal(value.trim());
			} else if (prop instanceof IntegerProp) {
				return Integer.valueOf(value.trim());
			} else if (prop instanceof LongProp || (prop instanceof BasedataProp && longKey((BasedataProp) prop))) {
				return Long.valueOf(value.trim());
			}
			return value;
		} catch (NumberFormatException e) {
			throw new KDBizException("Filter value \"" + value + "\" of field " + field + " is not a valid number.");
		}
	}

	private static boolean longKey(BasedataProp prop) {
		IDataEntityType ref = prop.getComplexType();
		return ref != null && ref.getPrimaryKey() instanceof LongProp;
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
