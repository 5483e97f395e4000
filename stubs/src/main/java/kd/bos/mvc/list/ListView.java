// Stand-in for the host platform's ListView: opens the list of an entity with its list plug-ins.
package kd.bos.mvc.list;

import kd.bos.list.ListShowParameter;

public class ListView extends AbstractListView {

	public ListView(ListShowParameter parameter) {
		super(parameter);
	}

	/** Opens the list: registerListener, the tree toolbar, then the rows. */
	public static ListView show(ListShowParameter parameter) {
		if (parameter.getFormId() == null) {
			parameter.setFormId(parameter.getBillFormId());
		}
		ListView view = new ListView(parameter);
		view.open();
		return view;
	}
}
