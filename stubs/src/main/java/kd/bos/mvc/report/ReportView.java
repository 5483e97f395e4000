// Stand-in for the host platform's report view: its filter fields are the model's header fields; a search runs the form plug-ins' checks and the data plug-in's query and columns.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {
	private DataSet data;
	private List<AbstractReportColumn> columns;

	private ReportView(ReportShowParameter parameter) {
		super(parameter, MetadataDao.getFormMetadata(parameter.getFormId()).getPlugins());
	}

	public static ReportView show(ReportShowParameter parameter) {
		ReportView view = new ReportView(parameter);
		view.open();
		return view;
	}

	/** A user presses search; false when a form plug-in refused the query. */
	public boolean search() {
		ReportQueryParam queryParam = new ReportQueryParam();
		for (IDataEntityProperty p : type.getProperties().values()) {
			if (p != type.getPrimaryKey()) {
				queryParam.getFilter().addFilterItem(p.getName(), model.getValue(p.getName()));
			}
		}
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(queryParam)) {
				return false;
			}
		}
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractReportFormPlugin) {
				((AbstractReportFormPlugin) p).beforeQuery(queryParam);
			}
		}
		try {
			AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) Class.forName(form.getReportPlugin())
					.getDeclaredConstructor().newInstance();
			dataPlugin.setQueryParam(queryParam);
			data = dataPlugin.query(queryParam, null);
			columns = dataPlugin.getColumns(new ArrayList<>());
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	public DataSet getData() {
		return data;
	}

	public List<AbstractReportColumn> getColumns() {
		return columns;
	}
}
