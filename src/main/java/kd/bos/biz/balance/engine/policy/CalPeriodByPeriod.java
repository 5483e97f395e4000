package kd.bos.biz.balance.engine.policy;

/**
 * 按源单期间字段计算期间：per_year、per_month 取自期间基础资料的年、月字段
 */
public class CalPeriodByPeriod extends CalPeriodByYearMonth {
}
