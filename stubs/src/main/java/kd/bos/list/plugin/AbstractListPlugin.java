// Stand-in for the host platform's AbstractListPlugin: the events a list plug-in gets from its list view.
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

	public void billListHyperLinkClick(HyperLinkClickArgs e) {
	}
}
