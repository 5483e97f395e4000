/*
 * Holds a list of conditional value items and supports two uses: building one description string
 * from their formulas, and validating every item against an entity type.
 */
package kd.bos.metadata.balance.policy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CheckPoint;
import kd.bos.entity.botp.CheckResult;

public class BalanceValByConditions {

	private List<BalanceValByCondition> items;

	public BalanceValByConditions() {
		items = new ArrayList<BalanceValByCondition>();
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = BalanceValByCondition.class)
	public List<BalanceValByCondition> getItems() {
		return items;
	}

	public String getDescription() {
		// Joins each item's formula expression description with a single backslash and skips items
		// that have no formula; i counts only appended parts, so skipped items add no stray
		// separator. For example, formulas "a", none and "b" give "a\b", and an empty list gives
		// "".
		StringBuilder sBuilder = new StringBuilder();
		int i = 0;
		for (BalanceValByCondition item : items) {
			if (item.getFormula() == null) {
				continue;
			}
			if (i > 0) {
				sBuilder.append("\\");
			}
			sBuilder.append(item.getFormula().getExprDesc());
			i++;
		}
		return sBuilder.toString();
	}

	public void check(MainEntityType mainType, CheckPoint parentPoint, CheckResult checkResult) {
		// Each item reports directly under parentPoint; no extra checkpoint level is added here.
		for (BalanceValByCondition item : this.getItems()) {
			item.check(mainType, parentPoint, checkResult);
		}
	}

}
