// Stand-in for the host platform's FormShowParameter: which form to open, its custom parameters, open style and close callback.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
	private String formId;
	private final Map<String, Object> customParams = new HashMap<>();
	private final OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;

	/** Builds a parameter from a map holding formId and, optionally, customParams. */
	@SuppressWarnings("unchecked")
	public static FormShowParameter createFormShowParameter(Map<String, Object> para) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId((String) para.get("formId"));
		if (para.get("customParams") instanceof Map) {
			p.customParams.putAll((Map<String, Object>) para.get("customParams"));
		}
		return p;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}
}
