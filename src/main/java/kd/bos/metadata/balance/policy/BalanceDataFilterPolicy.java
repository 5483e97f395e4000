/*
 * Wraps the row filter condition used for balance data. The condition is a complex property that
 * may be null, for example after the no-argument constructor.
 */
package kd.bos.metadata.balance.policy;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;

public class BalanceDataFilterPolicy {//行过滤条件

    /**
     * 条件
     */
    private BalanceCondition balanceCondition;

    public BalanceDataFilterPolicy(){
    }
    /**
     * Stores the given condition as is, null included.
     */
    public BalanceDataFilterPolicy(BalanceCondition balanceCondition){
        this.balanceCondition = balanceCondition;
    }
    @ComplexPropertyAttribute
    public BalanceCondition getBalanceCondition() {
        return balanceCondition;
    }

    public void setBalanceCondition(BalanceCondition balanceCondition) {
        this.balanceCondition = balanceCondition;
    }

}
