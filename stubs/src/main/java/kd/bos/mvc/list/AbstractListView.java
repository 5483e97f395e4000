// Stand-in for the host platform's list view: the rows of an entity under the tree and list filters, the selection, and the list operations.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.devportal.plugin.botp.BOTPListFilePlugin;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractListView extends FormView implements IListView {
	private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
	private Object focusRowPkId;
	private QFilter treeFilter;
	private boolean needRefreshTree = true;
	private DynamicObjectCollection rows;

	protected AbstractListView(ListShowParameter parameter) {
		super(parameter, MetadataDao.getFormMetadata(parameter.getBillFormId()).getListPlugins());
	}

	@Override
	protected void open() {
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin p : plugins) {
			p.registerListener(e);
		}
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof BOTPListFilePlugin) {
				((BOTPListFilePlugin) p).initTreeToolbar(e);
			}
		}
		refresh();
	}

	/** Reloads the rows: id and every header field, under the tree filter and the list's filters. */
	public void refresh() {
		List<String> fields = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties().values()) {
			if (!(p instanceof ICollectionProperty)) {
				fields.add(p.getName());
			}
		}
		List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
		filters.add(treeFilter);
		rows = QueryServiceHelper.query(type.getName(), String.join(",", fields), filters.toArray(new QFilter[0]), "id");
	}

	public DynamicObjectCollection getRows() {
		return rows;
	}

	public void setTreeFilter(QFilter treeFilter) {
		this.treeFilter = treeFilter;
	}

	public void setNeedRefreshTree(boolean needRefreshTree) {
		this.needRefreshTree = needRefreshTree;
	}

	public boolean isNeedRefreshTree() {
		return needRefreshTree;
	}

	/** A user selects rows by primary key. */
	public void select(Object... pks) {
		selected.clear();
		for (Object pk : pks) {
			selected.add(new ListSelectedRow(pk));
		}
		focusRowPkId = pks.length == 0 ? null : pks[0];
	}

	@Override
	public ListSelectedRowCollection getSelectedRows() {
		return selected;
	}

	@Override
	public Object getFocusRowPkId() {
		return focusRowPkId;
	}

	/** A user clicks a tree node. */
	public void treeNodeClick(Object nodeId) {
		TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof BOTPListFilePlugin) {
				((BOTPListFilePlugin) p).treeNodeClick(e);
			}
		}
	}

	/** A user clicks the link of a row, which focuses it. */
	public void hyperLinkClick(int row) {
		focusRowPkId = rows.get(row).get("id");
		HyperLinkClickArgs e = new HyperLinkClickArgs(row, "number");
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).billListHyperLinkClick(e);
			}
		}
	}

	/** A user opens a basedata picker in the list's filter panel. */
	public BeforeFilterF7SelectEvent filterContainerF7(String refEntityId) {
		BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(refEntityId);
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof BOTPListFilePlugin) {
				((BOTPListFilePlugin) p).filterContainerBeforeF7Select(e);
			}
		}
		return e;
	}

	/** A user sets a filter on a list column. */
	public SetFilterEvent filterColumn(String fieldName) {
		SetFilterEvent e = new SetFilterEvent(fieldName);
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof BOTPListFilePlugin) {
				((BOTPListFilePlugin) p).filterColumnSetFilter(e);
			}
		}
		return e;
	}

	/** An entity operation on a list runs on the selected rows. */
	@Override
	protected DynamicObject[] operationRows() {
		return BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(), type);
	}
}
