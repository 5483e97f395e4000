/*
 * Derives a yyyymm period number from the row's per_date.
 */
package kd.bos.biz.balance.engine.policy;

import java.util.Calendar;

import kd.bos.algo.Row;

/**
 * 按源单日期字段计算期间：per_date 为 2024-05-17 时得 202405
 */
public class CalPeriodByDate implements ICalPeriodPolicy {

	@Override
	public int calPeriodVal(Row row) {
		Calendar date = Calendar.getInstance();
		date.setTime(row.getDate("per_date"));
		// Calendar.MONTH counts from zero, hence the +1.
		return date.get(Calendar.YEAR) * 100 + date.get(Calendar.MONTH) + 1;
	}
}
