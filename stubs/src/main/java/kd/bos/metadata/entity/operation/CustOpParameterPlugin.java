// Stand-in for the host platform's CustOpParameterPlugin: the editor of a custom operation's parameter; opened with custom params "parameter" and "entitynumber", its OK button (btnok) returns the edited parameter.
package kd.bos.metadata.entity.operation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.mvc.form.FormView;

public abstract class CustOpParameterPlugin extends AbstractFormPlugin {
	private CustOperationParameter parameter;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		parameter = new CustOperationParameter((String) getView().getFormShowParameter().getCustomParam("parameter"));
		showParameter(parameter);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if ("btnok".equals(((Control) evt.getSource()).getKey())) {
			returnParameter(parameter);
			((FormView) getView()).returnDataToParent(parameter.getParameter());
		}
	}

	protected void showParameter(CustOperationParameter param) {
	}

	protected void returnParameter(CustOperationParameter param) {
	}

	/** The operation's entity as one list of items: _Type_ (design class name), Key and Name. */
	protected List<List<Map<String, Object>>> getFormContext() {
		EntityMetadata meta = MetadataDao.getEntityMetadata((String) getView().getFormShowParameter().getCustomParam("entitynumber"));
		if (meta == null) {
			return null;
		}
		List<Map<String, Object>> items = new ArrayList<>();
		for (EntityItem<?> item : meta.getItems()) {
			Map<String, Object> map = new HashMap<>();
			map.put("_Type_", item.getClass().getSimpleName());
			map.put("Key", item.getKey());
			map.put("Name", item.getName().toString());
			items.add(map);
		}
		List<List<Map<String, Object>>> context = new ArrayList<>();
		context.add(items);
		return context;
	}
}
