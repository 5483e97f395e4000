package kd.bos.metadata.balance.policy;

import kd.bos.entity.botp.CRCondition;

/**
 * Reuses CRCondition under a balance-specific type without adding any members.
 */
public class BalanceCondition extends CRCondition {

}
