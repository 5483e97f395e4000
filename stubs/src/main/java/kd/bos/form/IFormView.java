// Stand-in for the host platform's IFormView: a form's view: its model, controls, child forms, notifications and control states.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
	IDataModel getModel();

	<T extends Control> T getControl(String key);

	FormShowParameter getFormShowParameter();

	void showForm(FormShowParameter parameter);

	void showTipNotification(String message);

	void showSuccessNotification(String message);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	<T> T getService(Class<T> type);

	IPageCache getPageCache();
}
