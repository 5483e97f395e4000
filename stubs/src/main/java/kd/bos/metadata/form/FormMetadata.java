// Stand-in for the host platform's FormMetadata: a form's design (layout, model type, form/list/report plug-ins).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;

public class FormMetadata extends AbstractMetadata {
	private static final long serialVersionUID = 1L;
	private String key;
	private String entityId;
	private BillFormAp formAp = new BillFormAp();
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

	/** The number of the entity the form edits; the form's own key when blank. */
	public String getEntityId() {
		return entityId == null ? key : entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public BillFormAp getFormAp() {
		return formAp;
	}

	public void setFormAp(BillFormAp formAp) {
		this.formAp = formAp;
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
