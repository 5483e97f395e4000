/*
 * After an operation's transaction finishes, calls BalanceRuleCacheUtils.updateBalVersion with the
 * number of each processed entity. onPreparePropertys adds the number field to the loaded
 * properties so that the later read returns a value.
 */
package kd.bos.biz.balance.oppplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;

public class BalanceTableEnable extends AbstractOperationServicePlugIn {
    
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // A null entity array leaves the handler with nothing to update.
        if (datas==null) {
            return ;
        }
        for (DynamicObject data : datas) {
            BalanceRuleCacheUtils.updateBalVersion(data.getString("number"));
        }
    }

}
