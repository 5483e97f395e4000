// Stand-in for the host platform's CRPlugin: a rule plug-in (class or script), enabled or not.
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class CRPlugin implements Serializable {
	private static final long serialVersionUID = 1L;
	private String className;
	private boolean enabled = true;
	private int type;
	private String scriptId;
	private String description;

	@SimplePropertyAttribute
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@SimplePropertyAttribute(name = "Enabled")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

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

	@SimplePropertyAttribute
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
