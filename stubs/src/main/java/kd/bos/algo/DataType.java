// Stand-in for the host platform's DataType: the type of a data set column, with the shared instances.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;

public abstract class DataType {
	public static final kd.bos.algo.datatype.StringType StringType = new kd.bos.algo.datatype.StringType();
	public static final kd.bos.algo.datatype.IntegerType IntegerType = new kd.bos.algo.datatype.IntegerType();
	public static final kd.bos.algo.datatype.LongType LongType = new kd.bos.algo.datatype.LongType();
	public static final kd.bos.algo.datatype.BigDecimalType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
	public static final kd.bos.algo.datatype.BooleanType BooleanType = new kd.bos.algo.datatype.BooleanType();
	public static final kd.bos.algo.datatype.DateType DateType = new kd.bos.algo.datatype.DateType();
	public static final kd.bos.algo.datatype.AnyType AnyType = new kd.bos.algo.datatype.AnyType();

	private final String name;

	protected DataType(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	/** Maps a java.sql.Types code to a data type; unknown codes give AnyType. */
	public static DataType fromSqlType(int sqlType) {
		switch (sqlType) {
		case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
		case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: return StringType;
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return IntegerType;
		case Types.BIGINT: return LongType;
		case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return BigDecimalType;
		case Types.BOOLEAN: case Types.BIT: return BooleanType;
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE: case Types.TIMESTAMP_WITH_TIMEZONE: return DateType;
		default: return AnyType;
		}
	}

	/** The data type of a Java value; null and unknown classes give AnyType. */
	public static DataType fromValue(Object v) {
		if (v instanceof String || v instanceof Character) {
			return StringType;
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return IntegerType;
		} else if (v instanceof Long) {
			return LongType;
		} else if (v instanceof BigDecimal || v instanceof BigInteger || v instanceof Double || v instanceof Float) {
			return BigDecimalType;
		} else if (v instanceof Boolean) {
			return BooleanType;
		}
		return v instanceof java.util.Date || v instanceof java.time.LocalDate || v instanceof java.time.LocalDateTime ? DateType : AnyType;
	}

	@Override public boolean equals(Object o) { return o != null && o.getClass() == getClass(); }
	@Override public int hashCode() { return getClass().hashCode(); }
	@Override public String toString() { return name; }
}
