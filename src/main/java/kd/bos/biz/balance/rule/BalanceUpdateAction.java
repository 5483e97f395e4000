/*
 * Passes the records of a finished operation to the balance update engine and replays that update
 * in rollback mode if the operation later fails. The end hook builds an update context from the
 * records' keys, entity name and operation key and keeps it on the instance, where the rollback
 * hook reuses it.
 */
package kd.bos.biz.balance.rule;

import java.util.HashSet;
import java.util.Set;

import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.util.BalanceMonitorLog;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public class BalanceUpdateAction extends AbstractOpBizRuleAction {

    private boolean success;

    private UpdateCtx ctx;

    public BalanceUpdateAction() {
        BalanceMonitorLog.info("创建更新服务");
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        BalanceMonitorLog.info("进入endOperationTransaction");
        DynamicObject[] datas = e.getDataEntities();
        // Duplicate primary keys collapse into one entry.
        Set<Object> ids = new HashSet<>(datas.length);
        for (DynamicObject data : datas) {
            ids.add(data.getPkValue());
        }
        String entityNumber = datas[0].getDataEntityType().getName();
        String op = e.getOperationKey();
        ctx = new UpdateCtx(op, entityNumber, ids);
        BalanceUpdateManager.doUpdate(ctx);
        // Set only after doUpdate returns normally, so a rollback replays only an update that
        // completed.
        this.success = true;
        BalanceMonitorLog.info("更新成功");
    }

    /**
     * 异常回滚时，回滚模型中变动值
     * @param e 操作异常参数
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        if(this.success) {
            ctx.setBizRollback(true);
            BalanceMonitorLog.info("执行业务回滚");
            BalanceUpdateManager.doUpdate(ctx);
            BalanceMonitorLog.info("成功回滚");
        }
    }

}
