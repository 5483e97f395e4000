/*
 * Holds the ordered list of balance business rule elements and validates them in one pass. check
 * opens a single child checkpoint labelled with the localized business rule text and passes each
 * element the target entity type, so every element's findings land under that one node.
 */
package kd.bos.metadata.balance.policy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CheckPoint;
import kd.bos.entity.botp.CheckResult;

public class BalanceBizRulePolicy {

	/**
	 * There is no setter; callers fill the live list returned by getActions.
	 */
	private List<BalanceBizRuleElement> actions = new ArrayList<>();
	
	@CollectionPropertyAttribute(collectionItemPropertyType = BalanceBizRuleElement.class)
	public List<BalanceBizRuleElement> getActions() {
		return actions;
	}

	public void check(MainEntityType srcMainType, MainEntityType tgtMainType, BalanceBizRuleElement rule,
			CheckPoint parentPoint, CheckResult checkResult) {
		// One shared checkpoint for all elements; each element then adds its own child under it.
		CheckPoint checkPoint = new CheckPoint(parentPoint,
				ResManager.loadKDString("业务规则", "BalanceBizRulePolicy_1", "bos-metadata"));
		Iterator<BalanceBizRuleElement> iterator = actions.iterator();
		while (iterator.hasNext()) {
			BalanceBizRuleElement bizRule = iterator.next();
			bizRule.check(tgtMainType, checkPoint, checkResult);
		}
	}

}
