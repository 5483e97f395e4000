/*
 * Adds a RuleValidator to the operation so each entity it handles is checked by that validator's
 * rules.
 */
package kd.bos.biz.balance.oppplugin.balancerule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class BalanceRuleSave extends AbstractOperationServicePlugIn{

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RuleValidator());
    }


}
