/*
 * Keeps the list of field map items for a balance mapping. The no-argument constructor starts with
 * an empty list, while the other constructor and the setter keep the caller's list reference,
 * which may be null.
 */
package kd.bos.metadata.balance.policy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

public class BalanceFieldMapPolicy {

	
	private List<BalanceFieldMapItem> balanceFieldMapItems;
	
	public BalanceFieldMapPolicy() {
		balanceFieldMapItems = new ArrayList<BalanceFieldMapItem>();
	}
	
	public BalanceFieldMapPolicy(List<BalanceFieldMapItem> balanceFieldMapItems) {
		this.balanceFieldMapItems = balanceFieldMapItems;
	}
	@CollectionPropertyAttribute(collectionItemPropertyType = BalanceFieldMapItem.class)
	public List<BalanceFieldMapItem> getBalanceFieldMapItems() {
		return balanceFieldMapItems;
	}

	public void setBalanceFieldMapItems(List<BalanceFieldMapItem> balanceFieldMapItems) {
		this.balanceFieldMapItems = balanceFieldMapItems;
	}

}
