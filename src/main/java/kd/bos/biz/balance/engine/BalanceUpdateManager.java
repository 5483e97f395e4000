/*
 * Drives balance table updates for bill operations. doUpdate picks the enabled rules that match
 * the bill entity and operation, puts realtime tables first, and runs one engine per rule, each in
 * its own new transaction. A BalanceLog records the run and is saved at the end. Deadlock and
 * uniqueness failures get a single retry pass after the other rules have run. When a normal run
 * fails, the same context is replayed with the rollback flag set, and the original error is
 * rethrown once the replay finishes. The class also builds the snapshot report parameter, triggers
 * key recalculation and recalculates a single rule.
 */
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceSnapShow;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.biz.balance.util.BalanceMonitorLog;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;

/**
 * 余额表更新管理
 * 
 */
public class BalanceUpdateManager {

    /**
     * 查看余额表快照
     * 
     * @param showParam
     * @return ReportShowParameter
     */
    public static ReportShowParameter showBalanceSnap(BalanceSnapShow showParam) {
        // Each optional criterion becomes a filter item only when it is non-null, so a null bill
        // id set puts no restriction on bills; the balance table item below is added in every
        // case, even when its value is null.
        ReportShowParameter rsp = new ReportShowParameter();
        ReportQueryParam params = new ReportQueryParam();
        FilterInfo filter = params.getFilter();

        if (showParam.getBillName() != null) {
            filter.addFilterItem("billname", showParam.getBillName());
        }

        if (showParam.getBalanceId() != null) {
            filter.addFilterItem("id", showParam.getBalanceId());
        }

        if (showParam.getBillIds() != null) {
            filter.addFilterItem("billid", showParam.getBillIds());
        }

        if (showParam.getEntryIds() != null) {
            filter.addFilterItem("entryid", showParam.getEntryIds());
        }

        filter.addFilterItem("balancetb", showParam.getBalanceTb());

        rsp.setQueryParam(params);
        // Opens the snapshot report form in a new main-page tab, with these filters as its query
        // parameters.
        rsp.setFormId("bal_snapshot_report");
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        return rsp;
    }

    /**
     * 手动重算余额表KEY字段
     * 
     * @param balanceTb
     */
    public static void doReCalKey(String balanceTb) {
        // Resolves the table by its number and has BalanceKeyHandler rebuild its key column; no
        // transaction is opened here.
        BalanceKeyHandler.reSetKey(BalanceTB.getBalanceTB(balanceTb));
    }

    /**
     * 执行规则的重更新
     * 
     * @param billIds
     * @param rule
     */
    public static void doReUpdate(Set<Object> billIds, UpdateRule rule) {
        BalanceMonitorLog.info("开始执行重算");
        // The recalculation runs in a fresh transaction, apart from any caller transaction; any
        // exception marks it for rollback and is rewrapped with the rule number, keeping the
        // cause.
        try (TXHandle tx = TX.requiresNew("BalanceUpdateManager")) {
            try {
                Set<String> update = rule.getUpdate();
                // With no update operation configured, the method returns inside the transaction
                // without calculating anything.
                if (update.isEmpty()) {
                    BalanceMonitorLog.info("规则未配置更新操作，重算结束");
                    return;
                }

                // Only one operation goes into the context: the first element of the set, which
                // depends on the set's iteration order when several are configured.
                UpdateCtx ctx = new UpdateCtx(new ArrayList<>(update).get(0), rule.getEntityNumber(), billIds);
                IBalanceUpdate engine = createEngine(ctx, rule);
                engine.doReCal();
            } catch (Exception ex) {
                tx.markRollback();
                String logMsg =
                    String.format("BalanceUpdateManager.doReUpdate失败,参数billIds【%s】,rule【%s】", billIds, rule);
                BalanceMonitorLog.error(logMsg, ex);
                throw new RuntimeException(
                    ResManager.loadResFormat("余额规则编码【%1】更新失败，原因：%2", "BalanceUpdateManager_0",
                        "bos-biz-balance", rule.getRuleNo(), String.valueOf(ex.getMessage())),
                    ex);
            }
        }
    }

    /**
     * 执行余额表更新
     * 
     * @param ctx
     */
    public static void doUpdate(UpdateCtx ctx) {
        // A rollback requested by the caller runs once, with no retry or replay.
        if (ctx.isBizRollback()) {
            BalanceMonitorLog.info("开始业务回滚");
            update(ctx);
        } else {
            try {
                BalanceMonitorLog.info("开始服务执行");
                update(ctx);
            } catch (Exception e) {
            	// 内部回滚事务
                ctx.setBizRollback(true);
                // The flag makes update keep only the rules the context holds an update time for;
                // if this replay throws, its exception propagates in place of the original.
                update(ctx);
                BalanceMonitorLog.info("内部回滚结束");
                throw e;
            }
        }
    }

    /**
     * 更新中台余额表
     * 
     * @param ctx
     */
    private static void update(UpdateCtx ctx) {
        // One log per call; the finally block saves it whether the run returns early, succeeds or
        // fails.
        BalanceLog balanceLog = new BalanceLog();
        try {
            BalanceMonitorLog.info("抓取规则");
            List<UpdateRule> rules = loadUpdateRule(ctx.getEntityNumber(), ctx.getOp());
            if (ctx.isBizRollback()) {
                BalanceMonitorLog.info("过滤更新成功的规则");
                // On rollback, rules without a recorded update time in the context are dropped
                // before sorting.
                rules = filterUpdatedRules(ctx, rules);
            }
            /** 1.实时表优先 2.相同数据库路由的规则排在一起 */
            rules.sort(new Comparator<UpdateRule>() {
                @Override
                public int compare(UpdateRule rule1, UpdateRule rule2) {
                    // Realtime tables sort before every other type; within the same group, rules
                    // are ordered by the hash code of their database route key, so rules with
                    // equal route keys compare as equal.
                    String type1 = rule1.getBalanceTB().getType(), type2 = rule2.getBalanceTB().getType();
                    if ("realtime".equals(type1) && !"realtime".equals(type2)) {
                        return -1;
                    } else if (!"realtime".equals(type1) && "realtime".equals(type2)) {
                        return 1;
                    } else {
                        String key1 = rule1.getBalanceTB().getDbRoute().getRouteKey(),
                            key2 = rule2.getBalanceTB().getDbRoute().getRouteKey();
                        return Integer.compare(key1.hashCode(), key2.hashCode());
                    }
                }
            });

            // Checked after sorting; an empty list ends the call before the log is started, though
            // the finally block still saves it.
            if (rules.isEmpty()) {
                BalanceMonitorLog.info("没有要更新的规则，服务结束");
                return;
            }

            balanceLog.startLog(rules, ctx);

            // 对于存在多个规则分别更新的，处理并发锁时的回滚重建
            updateRules(ctx, rules, balanceLog);

        } catch (Exception e) {

            balanceLog.setFail(ctx, e);
            throw e;
        } finally {
            balanceLog.save();
        }
    }

    private static List<UpdateRule> filterUpdatedRules(UpdateCtx ctx, List<UpdateRule> rules) {
        List<UpdateRule> updatedRules = new ArrayList<>(rules.size());
        for (UpdateRule rule : rules) {
            if (ctx.getUpdateTime(rule.getId()) != null) {
                updatedRules.add(rule);
            }
        }
        return updatedRules;
    }

    /**
     * Lookup by balance table number: returns a read-only list that is empty when the table is
     * disabled, and otherwise holds the cached rules for that table with no extra filter.
     */
    public static List<UpdateRule> loadUpdateRule(String balanceTB) {
        BalanceTB bal = BalanceTB.getBalanceTB(balanceTB);
        List<UpdateRule> matchRules = new ArrayList<>();
        if (bal.isEnable()) {
            matchRules = UpdateRuleCache.getUpdateRuleByBal(balanceTB, null);
        }
        return Collections.unmodifiableList(matchRules);
    }

    /**
     * Runs every rule once; the rules returned as retryable get one second pass with retry
     * logging, and any failure in that pass is rethrown.
     */
    private static void updateRules(UpdateCtx ctx, List<UpdateRule> rules, BalanceLog balanceLog) {
        BalanceMonitorLog.info("开始按规则挨个更新");
        rules = tryUpdateRules(ctx, rules, balanceLog, false);
        if (!rules.isEmpty()) {
            BalanceMonitorLog.info("开始按规则挨个更新（重试）");
            balanceLog.startReTryLog(rules, ctx);
            tryUpdateRules(ctx, rules, balanceLog, true);
        }
    }

    private static List<UpdateRule> tryUpdateRules(UpdateCtx ctx, List<UpdateRule> rules, BalanceLog balanceLog,
        boolean isRetry) {

        // All engines are built before any of them runs, so an unsupported table type throws
        // before any rule writes data.
        List<IBalanceUpdate> engines = new ArrayList<>(rules.size());
        for (UpdateRule rule : rules) {
            engines.add(createEngine(ctx, rule));
        }

        List<UpdateRule> retryRules = new ArrayList<>(rules.size());
        UpdateRule tempRule = null;
        // Each engine commits in its own transaction, so when a later rule throws, the rules
        // already finished stay committed and the rest of the list is not run.
        for (IBalanceUpdate engine : engines) {
            tempRule = engine.getRule();
            try {
                balanceLog.startRule(tempRule, isRetry);
                runEngine(engine);
                balanceLog.setSuccess(tempRule, isRetry);
            } catch (Exception ex) {
                balanceLog.setFail(tempRule, ex.getMessage(), isRetry);
                String msg = ex.getMessage();
                // 若为死锁或者唯一性错误，则先不处理
                if (!isRetry && msg != null && (msg.contains("Deadlock") || msg.contains("ORA-00060")
                    || msg.contains("isUniqueError"))) {
                    // Only on the first pass are deadlock messages (including the Oracle deadlock
                    // code) and uniqueness errors deferred: the failure is logged and the loop
                    // moves on to the next rule. A null message, any other error, or any failure
                    // during the retry pass is rethrown.
                    retryRules.add(engine.getRule());
                } else {
                    throw ex;
                }
            }
        }

        return retryRules;
    }

    private static IBalanceUpdate createEngine(UpdateCtx ctx, UpdateRule rule) {
        // Maps the table type to an engine: "period" to the periodic engine and "realtime" to the
        // realtime one; any other value, null included, throws a business exception naming the
        // type.
        String type = rule.getBalanceTB().getType();
        if ("period".equals(type)) {
            return new PeriodBalanceUpdateEngine(ctx, rule);
        } else if ("realtime".equals(type)) {
            return new RealBalanceUpdateEngine(ctx, rule);
        }
        throw new KDBizException(ResManager.loadResFormat("余额表类型【%1】不支持", "BalanceUpdateManager_2",
            "bos-biz-balance", type));
    }

    private static void runEngine(IBalanceUpdate engine) {
        // requiresNew suspends any outer transaction, so a failed rule rolls back only its own
        // writes; the exception is rethrown after rollback is marked.
        try (TXHandle tx = TX.requiresNew("BalanceUpdateManager")) {
            try {
                engine.doUpdate();
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Selects rules for the bill entity through the cache filter, keeping those that are enabled,
     * match the operation and have an enabled balance table.
     */
    private static List<UpdateRule> loadUpdateRule(String srcBillNumber, String op) {
        return UpdateRuleCache.getUpdateRuleByBill(srcBillNumber, new IRuleFilter() {
            @Override
            public boolean filter(final UpdateRule rule) {
                return rule.isEnable() && rule.isMatchUpdate(op) && rule.getBalanceTB().isEnable();
            }
        });
    }

}
