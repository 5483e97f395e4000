/*
 * Describes one balance update run: the operation, entity number and bill ids are fixed at
 * construction, alongside a mutable business-rollback flag and a per-rule update time cache. The
 * constructor logs its inputs, then rejects a blank entity number, a blank operation, or a null or
 * empty id set with a localized KDBizException, checking in that order.
 */
package kd.bos.biz.balance.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.biz.balance.util.BalanceMonitorLog;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

public class UpdateCtx {

    private final String op;

    private final String entityNumber;

    private final Set<Object> billIds;

    private boolean bizRollback;

    /**
     * Keyed by rule id in a ConcurrentHashMap, so threads can share it. Lookups of unknown rules
     * return null, and setUpdateTime returns the rule's previous time, or null if it had none.
     */
    private Map<String, Long> updateTimeCache = new ConcurrentHashMap<>();
    public Long getUpdateTime(String ruleId) {
        return updateTimeCache.get(ruleId);
    }
    public Long setUpdateTime(String ruleId, Long updateTime) {
        return updateTimeCache.put(ruleId, updateTime);
    }

    public boolean isBizRollback() {
        return bizRollback;
    }

    public void setBizRollback(boolean bizRollback) {
        this.bizRollback = bizRollback;
    }

    public UpdateCtx(String opNumber, String entityNumber, Set<Object> billIds) {
        BalanceMonitorLog.info("初始化UpdateCtx，" + opNumber + ", " + entityNumber);
        if (StringUtils.isBlank(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("余额更新错误：UpdateCtx-实体类型不能为空",
                    "UpdateCtx_0", "bos-biz-balance"));
        }
        if (StringUtils.isBlank(opNumber)) {
            throw new KDBizException(ResManager.loadKDString("余额更新错误：UpdateCtx-操作编码不能为空",
                    "UpdateCtx_1", "bos-biz-balance"));
        }
        if (billIds == null || billIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("余额更新错误：UpdateCtx-单据不能为空",
                    "UpdateCtx_2", "bos-biz-balance"));
        }

        this.op = opNumber;
        this.entityNumber = entityNumber;
        // Wraps the caller's set as a read-only view, so later changes the caller makes to that
        // set still show through.
        this.billIds = Collections.unmodifiableSet(billIds);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public String getOp() {
        return op;
    }
}
