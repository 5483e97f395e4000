/*
 * Maps the runtime metadata inherited from RuntimeMeta to table T_BAL_UpdateRule on route
 * sys.meta.
 */
package kd.bos.metadata.balance;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.RuntimeMeta;

@DataEntityTypeAttribute(tableName = "T_BAL_UpdateRule",dbRouteKey="sys.meta")
public class RuntimeBalanceUpdateRuleMeta extends RuntimeMeta {

}
