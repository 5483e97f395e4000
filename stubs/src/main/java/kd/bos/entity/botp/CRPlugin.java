// Stand-in for the host platform's CRPlugin: a rule plug-in, a registered plug-in that is a Java class (type 0) or a script (type 1).
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.metadata.Plugin;

public class CRPlugin extends Plugin {
	private static final long serialVersionUID = 1L;
	private int type;
	private String scriptId;

	/** 0 for a Java class, 1 for a script. */
	@SimplePropertyAttribute
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@SimplePropertyAttribute
	public String getScriptId() {
		return scriptId;
	}

	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}
}
