// Stand-in for the host platform's FormMetadata: a form's design (key = its entity's number, model type, form/list/report plug-ins).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;

public class FormMetadata extends AbstractMetadata {
	private static final long serialVersionUID = 1L;
	private String key;
	private List<Plugin> plugins = new ArrayList<>();
	private List<Plugin> listPlugins = new ArrayList<>();
	private String reportPlugin;

	public FormMetadata() {
		setModelType("BillFormModel");
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<Plugin> getPlugins() {
		return plugins;
	}

	public List<Plugin> getListPlugins() {
		return listPlugins;
	}

	public String getReportPlugin() {
		return reportPlugin;
	}

	public void setReportPlugin(String reportPlugin) {
		this.reportPlugin = reportPlugin;
	}
}
