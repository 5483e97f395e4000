/*
 * Thin logging wrapper: info messages get a fixed balance-model prefix, while error messages and
 * their exception pass through unchanged.
 */
package kd.bos.biz.balance.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BalanceMonitorLog {

    private static final Log LOG = LogFactory.getLog(BalanceMonitorLog.class);

    public static void info(String msg) {
        LOG.info("余额模型：" + msg);
    }

    public static void error(String msg, Throwable e) {
        LOG.error(msg, e);
    }

}
