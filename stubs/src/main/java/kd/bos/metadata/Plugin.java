// Stand-in for the host platform's Plugin: a plug-in class registered on metadata, enabled or not.
package kd.bos.metadata;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class Plugin implements Serializable {
	private static final long serialVersionUID = 1L;
	private String className;
	private boolean enabled = true;

	public Plugin() {
	}

	public Plugin(String className, boolean enabled) {
		this.className = className;
		this.enabled = enabled;
	}

	@SimplePropertyAttribute(isPrimaryKey = true)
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
}
