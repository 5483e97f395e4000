/*
 * Opens modal forms for adding or editing a plugin row of the "pluginentry" entry grid on the
 * calling view. Adding opens the "ide_registerplugin" form with nothing prefilled. Editing reads
 * the selected row's JSON description and enabled flag, then opens either the script editor for
 * the plugin's script id (type 1) or the registration form prefilled from the row. Registration
 * forms report back to the passed plugin through close callbacks keyed "addplugin" or
 * "modifyplugin", so that plugin's close handler must recognize those keys; the script editor
 * opens without a callback.
 */
package kd.bos.biz.balance.form.updaterule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.balance.policy.BalancePlugin;

class RulePluginHandler {


  /**
   * The parameter map holds only the form id, so the registration form opens empty.
   */
  public static void showAddPlugForm(IFormView view, AbstractFormPlugin plugin) {

    Map<String, Object> para = new HashMap<>();
    para.put("formId", "ide_registerplugin");
    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    CloseCallBack closeCallBack = new CloseCallBack(plugin, "addplugin");
    showParameter.setCloseCallBack(closeCallBack);
    view.showForm(showParameter);

  }

  public static void showModifyPlugForm(IFormView view, AbstractFormPlugin plugin) {
    // Works on the entry's current row; a blank description means there is nothing to edit, and
    // the method returns without opening a form.
    int row = view.getModel().getEntryCurrentRowIndex("pluginentry");
    String json = (String) view.getModel().getValue("plugin_desc", row);
    if (StringUtils.isBlank(json)) {
      return;
    }
    BalancePlugin balPlugin = SerializationUtils.fromJsonString(json,
        BalancePlugin.class);
    // The grid's enabled flag replaces whatever the JSON held, so the opened form reflects the
    // row's current state.
    boolean enabled = (Boolean) view.getModel().getValue("plugin_enabled", row);
    balPlugin.setEnabled(enabled);
    if (balPlugin.getType() == 1) {

      BaseShowParameter param = new BaseShowParameter();
      param.setFormId("ide_pluginscript");
      param.setPkId(balPlugin.getScriptId());
      param.setStatus(OperationStatus.EDIT);
      param.getOpenStyle().setShowType(ShowType.Modal);
      view.showForm(param);

    } else {
      FormShowParameter parameter = new FormShowParameter();
      parameter.setFormId("ide_registerplugin");

      Map<String, Object> currentPlugin = convertToParams(balPlugin);
      // Passes the row index and a map holding only the type marker, class name and enabled flag
      // as custom parameters.
      parameter.setCustomParam("rowKey", row);
      parameter.setCustomParam("plugin", currentPlugin);
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      CloseCallBack closeCallBack = new CloseCallBack(plugin, "modifyplugin");
      parameter.setCloseCallBack(closeCallBack);
      view.showForm(parameter);
    }
  }

  private static Map<String, Object> convertToParams(BalancePlugin plugin) {
    Map<String, Object> plugParams = new HashMap<>();
    plugParams.put("_Type_", "Plugin");
    plugParams.put("ClassName", plugin.getClassName());
    plugParams.put("Enabled", plugin.isEnabled());
    return plugParams;
  }

}
