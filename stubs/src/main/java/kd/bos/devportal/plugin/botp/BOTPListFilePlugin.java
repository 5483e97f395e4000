// Stand-in for the host platform's BOTPListFilePlugin: a rule list with an app tree; a clicked node's filter is applied to the list.
package kd.bos.devportal.plugin.botp;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;

public abstract class BOTPListFilePlugin extends AbstractListPlugin {

	public void initTreeToolbar(EventObject e) {
	}

	public void refreshNode(RefreshNodeEvent e) {
	}

	/** Filters the list by the clicked node and reloads it. */
	public void treeNodeClick(TreeNodeEvent e) {
		AbstractListView view = (AbstractListView) getView();
		view.setTreeFilter(nodeClickFilter());
		view.refresh();
	}

	protected QFilter nodeClickFilter() {
		return null;
	}

	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
	}

	public void filterColumnSetFilter(SetFilterEvent e) {
	}

	protected BOTPFileUtil createFileUtil() {
		return null;
	}
}
