/*
 * Scheduled task that deletes balance log records whose start time is older than a retention
 * window counted back from the current time. The window comes from the hold_day parameter, clamped
 * to 1 to 60 days, with 15 used when it is missing or not an integer.
 */
package kd.bos.biz.balance.task;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class DeleteBalanceLogTask extends AbstractTask {

    /**
     * 获取操作定时任务的保留天数
     * @param params 定时任务参数
     * @return 定时任务保留天数
     */
    private int getHoldDay(Map<String, Object> params) {
        try {
            // A missing key makes toString throw on null, which the catch turns into the default.
            int day =  Integer.parseInt(params.get("hold_day").toString());
            if(day < 1) {
                day = 1;
            } else if(day > 60) {
                day = 60;
            }
            return day;
        } catch (Exception e) {
            return 15;
        }
    }
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Negated so Calendar.add moves backwards; hold_day 90 clamps to 60 and keeps the last 60
        // days.
        int day =  getHoldDay(params) * -1;
        Date now = TimeServiceHelper.now();
        Calendar date = Calendar.getInstance();
        date.setTime(now);
        date.add(Calendar.DATE,day);
        QFilter fs = new QFilter("start","<", date.getTime());
        DeleteServiceHelper.delete("bal_balance_log", fs.toArray());
    }

}
