package kd.bos.biz.balance.engine;

import kd.bos.biz.balance.model.UpdateRule;

/**
 * 余额更新引擎：按一条规则更新一个余额表
 */
public interface IBalanceUpdate {

    /**
     * Updates the balance for the context's operation, or reverses an earlier run on a business
     * rollback.
     */
    void doUpdate();

    /**
     * Recalculates the balance of the context's bills from their source data.
     */
    void doReCal();

    UpdateRule getRule();
}
