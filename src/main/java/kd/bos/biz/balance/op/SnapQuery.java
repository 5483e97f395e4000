/*
 * Form operation that opens the balance snapshot report for one or more bills. initialize parses
 * the JSON operation parameter, using the same "balancetb" and "entrys" keys that
 * BalanceSnapQueryParamEdit writes. invokeOperation then gathers bill ids: from a list view it
 * takes 1 to 100 selected rows, and from a form view it takes the current bill plus any rows
 * selected in the configured entry grid. It then asks BalanceUpdateManager for the report
 * parameter and shows it.
 */
package kd.bos.biz.balance.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.model.BalanceSnapShow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.report.ReportShowParameter;

public class SnapQuery extends FormOperate {
	
	/**
	 * Parsed operation parameter, set in initialize and empty when no parameter was configured.
	 */
	private Map<String, String> params;
	@Override
	public void initialize(final Map<String, Object> opMeta) {
		super.initialize(opMeta);
        // The configured value is a JSON string found under "parameter" inside the "parameter" map
        // of the operation metadata.
        Map<String, Object> paramObj = (Map<String ,Object>)opMeta.get("parameter");
        String paramValue = (String)paramObj.get("parameter");
        if(StringUtils.isBlank(paramValue)){
        	params = new HashMap<>();
        }else{
        	params =  (Map<String, String>)SerializationUtils.fromJsonString(paramValue, Map.class);
        }
	}
	
	@Override
	protected OperationResult invokeOperation() {
		
		final IFormView view = this.getView();
		// With empty params the balance table passed here is null.
		BalanceSnapShow show = new BalanceSnapShow(params.get("balancetb"));
		String entityName = this.getEntityId();
		show.setBillName(entityName);
		List<Object> ids = new ArrayList<>(100);
		show.setBillIds(ids);
		if(view instanceof ListView){
			ListSelectedRowCollection datas = this.getListSelectedData();
			// An empty selection raises the same exception as a selection of more than 100 rows.
			if(datas.isEmpty() || datas.size()>100){
				throw new KDBizException(ResManager.loadKDString("最大选择100单","SnapQuery_0",
						"bos-bal-metadata"));
			}
			for (ListSelectedRow data : datas) {
				ids.add(data.getPrimaryKeyValue());
			}
		}else if(view instanceof FormView){
			// In a form view the bill id is the primary key of the entity currently loaded.
			Object billId = this.getView().getModel().getDataEntity().getPkValue();
			ids.add(billId);
			// Entry ids are only collected when an entry key is configured and at least one row of
			// that grid is selected; otherwise only the bill id is sent.
			if(StringUtils.isNotBlank(params.get("entrys"))){
				EntryGrid entryGrid = view.getControl(params.get("entrys"));
				long[] entryId = entryGrid.getAllSelectRows();
				if(entryId!= null && entryId.length>0){
					List<Object> entryIds = new ArrayList<>(entryId.length);
					// Each selected entry id is boxed into a Long so it fits the List<Object> used
					// by BalanceSnapShow.
					for (long l : entryId) {
						entryIds.add(l);
					}
					show.setEntryIds(entryIds);
				}
			}

		}
		
		ReportShowParameter rsp = BalanceUpdateManager.showBalanceSnap(show);
		
		this.getView().showForm(rsp);
		
		// The result is a plain OperationResult, returned after the report form has been shown.
		return new OperationResult();
	}

}
