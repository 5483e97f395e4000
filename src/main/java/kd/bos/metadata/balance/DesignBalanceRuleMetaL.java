/*
 * Language row type for rule designs in T_BAL_UpdateRuleDesign_L; delete passes it to
 * MetadataWriter along with the main design type.
 */
package kd.bos.metadata.balance;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.DesignMetaL;

/**
 * 余额表更新规则设计元数据 语言信息
 * 
 *
 */
@DataEntityTypeAttribute(tableName = "T_BAL_UpdateRuleDesign_L", dbRouteKey = "sys.meta")
public class DesignBalanceRuleMetaL extends DesignMetaL {

	private static final long serialVersionUID = 8214565514334542291L;

}
