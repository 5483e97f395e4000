// Stand-in for the host platform's BillFormAp: the layout of a bill form; builds its client control.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BillFormAp implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Map<String, Object> createControl() {
		Map<String, Object> ctl = new HashMap<>();
		ctl.put("type", "BillForm");
		ctl.put("key", key);
		return ctl;
	}
}
