// Stand-in for the host platform's CustomAggFunction: a user aggregate applied per group by GroupbyDataSet.agg.
package kd.bos.algo;

public abstract class CustomAggFunction<T> {
	private final String name;
	private final DataType resultDataType;

	public CustomAggFunction(String name, DataType resultDataType) {
		this.name = name;
		this.resultDataType = resultDataType;
	}

	public String getName() { return name; }
	public DataType getResultDataType() { return resultDataType; }

	/** The empty aggregate a group starts from. */
	public abstract T newAggValue();

	/** Folds one column value of the group into the aggregate; rows are fed in data set order. */
	public abstract T addValue(T aggValue, Object value);

	public abstract T combineAggValue(T aggValue1, T aggValue2);

	public abstract Object getResult(T aggValue);
}
