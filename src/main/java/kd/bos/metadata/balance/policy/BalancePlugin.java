package kd.bos.metadata.balance.policy;

import kd.bos.entity.botp.CRPlugin;

/**
 * Reuses CRPlugin under a balance-specific type and adds no members.
 */
public class BalancePlugin extends CRPlugin {

    private static final long serialVersionUID = 1L;
}
