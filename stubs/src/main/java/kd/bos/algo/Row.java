// Stand-in for the host platform's Row: one data set row, read by column name (ignoring case) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
	Object get(int index);

	/** Looks the column up ignoring case; an unknown name throws. */
	Object get(String name);

	/** Non-string values give their toString(). */
	default String getString(String name) { return java.util.Objects.toString(get(name), null); }
	default Long getLong(String name) { return (Long) Expr.cast(get(name), DataType.LongType); }
	default Integer getInteger(String name) { return (Integer) Expr.cast(get(name), DataType.IntegerType); }
	default BigDecimal getBigDecimal(String name) { return Expr.toBD(get(name)); }
	default Boolean getBoolean(String name) { return (Boolean) Expr.cast(get(name), DataType.BooleanType); }
	default Date getDate(String name) { return (Date) Expr.cast(get(name), DataType.DateType); }
}
