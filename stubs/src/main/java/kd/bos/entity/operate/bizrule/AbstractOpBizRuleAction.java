// Stand-in for the host platform's AbstractOpBizRuleAction: a biz rule action bound to entity operations; it gets the operation plug-in events.
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
}
