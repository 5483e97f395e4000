/*
 * Aggregation that keeps the first non-null value in a group and ignores later values;
 * getUpdateDetails uses it to pick one value per cover column for each keycol.
 */
package kd.bos.biz.balance.engine;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

public class TopRowValueAggFunction extends CustomAggFunction<Object>{

	public TopRowValueAggFunction(String funName, DataType resultDataType) {
		super(funName, resultDataType);
	}

	@Override
	public Object newAggValue() {
		return null;
	}

	@Override
	public Object addValue(Object aggValue, Object value) {
		return aggValue == null ? value : aggValue;
	}

	@Override
	public Object combineAggValue(Object aggValue, Object value) {
		return aggValue == null ? value : aggValue;
	}

	@Override
	public Object getResult(Object aggValue) {
		return aggValue;
	}

}
