package kd.bos.biz.balance.engine.policy;

/**
 * 统一记为0期
 */
public class CalPeriodToZero implements ICalPeriodPolicy {
}
