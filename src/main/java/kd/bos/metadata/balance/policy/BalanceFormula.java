package kd.bos.metadata.balance.policy;

import kd.bos.entity.botp.CRFormula;

/**
 * Reuses CRFormula under a balance-specific type without adding any members.
 */
public class BalanceFormula extends CRFormula {

}
