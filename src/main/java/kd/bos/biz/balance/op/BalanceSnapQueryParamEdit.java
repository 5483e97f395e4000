/*
 * Backs the settings form for a custom operation parameter, which names a balance table and
 * optionally one entry grid of the bill. showParameter first fills the "entrys" combo from the
 * form context and then copies any saved JSON values into the "entrys" and "balancetb" fields.
 * returnParameter reads the same two fields back and serialises them into the parameter as JSON,
 * so both methods share the keys "entrys" and "balancetb".
 */
package kd.bos.biz.balance.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

public class BalanceSnapQueryParamEdit extends CustOpParameterPlugin {
	
	@Override
	protected void showParameter(CustOperationParameter param) {
		
		// The combo gets its items here, before the saved values are set into the model below.
		initParamItem();
		
		Map<String, Object> mapParam = new HashMap<String, Object>();
		
		String paramValue = param.getParameter();
		// A blank or null parameter leaves both fields at whatever the model already holds.
		if(StringUtils.isNotBlank(paramValue)){
			mapParam =  (Map<String, Object>)SerializationUtils.fromJsonString(paramValue, Map.class);
			this.getModel().setValue("entrys", mapParam.get("entrys"));
			this.getModel().setValue("balancetb", mapParam.get("balancetb"));
		}
		
	}
	
	@Override
	protected void returnParameter(CustOperationParameter param) {
		super.returnParameter(param);
		
		Map<String, Object> paramMap = new HashMap<String,Object>();
		
		DynamicObject dataEntity = this.getModel().getDataEntity();
		paramMap.put("entrys", dataEntity.getString("entrys"));
		DynamicObject balanceTb = dataEntity.getDynamicObject("balancetb");
		// Without a balance table the save is stopped with a KDBizException and the parameter
		// keeps its earlier value.
		if(balanceTb==null)
			throw new KDBizException(ResManager.loadKDString("必须指定余额表","BalanceSnapQueryParamEdit_0",
					"bos-bal-metadata"));
		// Only the primary key of the balance table is stored, and showParameter sets it back into
		// "balancetb" when the form reopens.
		paramMap.put("balancetb", balanceTb.getPkValue());
		
		param.setParameter(SerializationUtils.toJsonString(paramMap));
		
	}

	private void initParamItem() {
		
		// Only the first list of the form context is read, and each map in it must hold "_Type_",
		// "Name" and "Key".
		List<List<Map<String, Object>>> formContext = this.getFormContext();
		List<ComboItem> operateParamItems = new ArrayList<>();
		// With a null context the combo is not touched, so it keeps its existing items.
		if (formContext != null) {
            for (Map<String, Object> field : formContext.get(0)) {
                String fieldType = field.get("_Type_").toString();
                if (fieldType.equalsIgnoreCase("EntryEntity")
                        || fieldType.equalsIgnoreCase("SubEntryEntity")
                        || fieldType.equalsIgnoreCase("TreeEntryEntity")) {
                	// For example, a field map with _Type_ "EntryEntity", Name "Details" and Key
                	// "entryentity" adds an item shown as "Details" whose value "entryentity" is
                	// what ends up stored under "entrys".
                	operateParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()), field.get("Key").toString()));
                }
            }
            
            ComboEdit combo = this.getView().getControl("entrys");
			
			combo.setComboItems(operateParamItems);
            
        }
	}
}
