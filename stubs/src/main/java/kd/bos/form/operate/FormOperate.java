// Stand-in for the host platform's FormOperate: an operation run from a form or list view; form-only operations succeed as they are.
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class FormOperate implements IEntityOperate {
	private IFormView view;
	private String entityId;
	private boolean cancelRefresh = true;

	/** Receives the operation's definition (key, type, class, parameter); a subclass reads what it needs. */
	public void initialize(Map<String, Object> opMeta) {
	}

	/** Called by the view that runs the operation. */
	public void setView(IFormView view, String entityId) {
		this.view = view;
		this.entityId = entityId;
	}

	public IFormView getView() {
		return view;
	}

	public String getEntityId() {
		return entityId;
	}

	public ListSelectedRowCollection getListSelectedData() {
		return ((IListView) view).getSelectedRows();
	}

	protected OperationResult invokeOperation() {
		return new OperationResult();
	}

	/** Runs the operation; called by the view. */
	public OperationResult invoke() {
		return invokeOperation();
	}

	@Override
	public void setCancelRefresh(boolean cancelRefresh) {
		this.cancelRefresh = cancelRefresh;
	}

	@Override
	public boolean isCancelRefresh() {
		return cancelRefresh;
	}
}
