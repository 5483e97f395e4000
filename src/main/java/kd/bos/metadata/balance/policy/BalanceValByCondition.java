package kd.bos.metadata.balance.policy;

import kd.bos.entity.botp.CRValByCondition;

/**
 * Reuses CRValByCondition under a balance-specific type without adding any members.
 */
public class BalanceValByCondition extends CRValByCondition {

}
