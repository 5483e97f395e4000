/*
 * Form layout for balance forms. It acts like the bill form layout, carries its own balance plugin
 * list, and marks the control map it builds with type BalanceForm.
 */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.BillFormAp;

public class BalanceFormAp extends BillFormAp {
	private static final long serialVersionUID = -6442647398782189541L;
	private List<Plugin> balancePlugins = new ArrayList(4);

	@CollectionPropertyAttribute(collectionItemPropertyType = Plugin.class)
	public List<Plugin> getBalancePlugins() {
		return balancePlugins;
	}

	public List<Plugin> setBalancePlugins() {
		return balancePlugins;
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> ctl = super.createControl();
		// Replaces any type value the superclass already put into the map.
		ctl.put("type", "BalanceForm");
		return ctl;
	}

}
