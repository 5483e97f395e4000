/*
 * List plugin that, on the "showdetail" toolbar item, opens the balance snapshot report for the
 * single selected row. It builds a BalanceSnapShow from the list's bill form id and the chosen
 * primary key, and BalanceUpdateManager turns that into the report form that is shown.
 */
package kd.bos.biz.balance.op;

import java.util.EventObject;

import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.model.BalanceSnapShow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.report.ReportShowParameter;

public class BalanceTplList extends AbstractListPlugin {
	private static final String BT_SHOW_DETAIL = "showdetail";

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
	}
	/**
	 * Only the "showdetail" key is handled; any other item key falls through the switch and is
	 * ignored.
	 */
	public void itemClick(final ItemClickEvent evt) {
	    final String itemKey = evt.getItemKey();
	    switch (itemKey) {
	    case BT_SHOW_DETAIL:
	    	this.showDetail(evt);
	        break;
	    }
	}
	private void showDetail(final ItemClickEvent evt) {
		final ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
		Object[] ids =rows.getPrimaryKeyValues();
		// Zero or several selected rows only show a tip, and no form is opened.
		if(ids.length!=1){
			this.getView().showTipNotification(ResManager.loadKDString("必须选择一条记录","BalanceTplList_0",
					"bos-bal-metadata"));
			return;
		}
		BalanceSnapShow showParam = new BalanceSnapShow(((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId());
		// The one selected primary key becomes the balance id of the snapshot query.
		showParam.setBalanceId(ids[0]);
		ReportShowParameter showBalanceSnap = BalanceUpdateManager.showBalanceSnap(showParam);
		this.getView().showForm(showBalanceSnap);
	}
}
