/*
 * Records the status values at which a bill updates balances and those at which it rolls them
 * back, each with a separate description string. Both lists start empty; the two-argument
 * constructor and the setters replace them with the caller's lists, so changes through the getters
 * modify the stored list directly. The class is marked with KSObject, and each getter carries a
 * collection or simple property annotation.
 */
package kd.bos.metadata.balance.policy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.script.annotations.KSObject;

@KSObject
public class BalanceTriggerTimePolicy {

	// 触发余额时机
	private List<String> update = new ArrayList<>();// 单据执行过程中设置哪些状态更新余额
	/**
	 * The description strings are kept apart from the lists and are never derived from them here.
	 */
	private String updateDesc;
	private String rollBackDesc;
	private List<String> rollback = new ArrayList<>();// 单据执行过程中设置哪些状态回滚余额数据

	public BalanceTriggerTimePolicy() {
	}

	/**
	 * Stores both references as given, so passing null leaves that list null rather than empty.
	 */
	public BalanceTriggerTimePolicy(List<String> update, List<String> rollback) {
		this.update = update;
		this.rollback = rollback;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = String.class)
	public List<String> getUpdate() {
		return update;
	}

	public void setUpdate(List<String> update) {
		this.update = update;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = String.class)
	public List<String> getRollback() {
		return rollback;
	}

	public void setRollback(List<String> rollback) {
		this.rollback = rollback;
	}
	@SimplePropertyAttribute
	public String getUpdateDesc() {
		return updateDesc;
	}

	public void setUpdateDesc(String updateDesc) {
		this.updateDesc = updateDesc;
	}

	@SimplePropertyAttribute
	public String getRollBackDesc() {
		return rollBackDesc;
	}

	public void setRollBackDesc(String rollBackDesc) {
		this.rollBackDesc = rollBackDesc;
	}
	
}
