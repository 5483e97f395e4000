/*
 * Combines the row's year and month integers into one yyyymm period: year times 100 plus month.
 */
package kd.bos.biz.balance.engine.policy;

import kd.bos.algo.Row;

/**
 * 按源单年、月字段计算期间：per_year 2024、per_month 5 得 202405
 */
public class CalPeriodByYearMonth implements ICalPeriodPolicy {

	@Override
	public int calPeriodVal(Row row) {
		return row.getInteger("per_year") * 100 + row.getInteger("per_month");
	}
}
