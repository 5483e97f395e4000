package kd.bos.biz.balance.engine.policy;

import kd.bos.algo.Row;

/**
 * 根据上游数据行获取期间
 */
public interface ICalPeriodPolicy {

	/**
	 * 计算期间值
	 *
	 * @param row 上游行
	 * @return 期间val值
	 */
	default int calPeriodVal(Row row) {
		// Without an override every row yields period value 0.
		return 0;
	}
}
