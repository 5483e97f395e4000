package kd.bos.metadata.balance.policy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

/**
 * Keeps the list of balance plugins. It starts as an empty list, and the list constructor and
 * setter replace it with the caller's reference.
 */
public class BalancePluginPolicy {

	private List<BalancePlugin> plugins = new ArrayList<BalancePlugin>();
	
	public BalancePluginPolicy() {
	}
	
	public BalancePluginPolicy(List<BalancePlugin> plugins) {
		this.plugins = plugins;
	}
	
	@CollectionPropertyAttribute(collectionItemPropertyType = BalancePlugin.class)
	public List<BalancePlugin> getPlugins() {
		return plugins;
	}

	public void setPlugins(List<BalancePlugin> plugins) {
		this.plugins = plugins;
	}
	
}
