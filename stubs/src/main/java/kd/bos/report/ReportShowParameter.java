// Stand-in for the host platform's ReportShowParameter: opens a report with its opening query parameters.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
	private ReportQueryParam queryParam;

	public ReportQueryParam getReportQueryParam() {
		return queryParam;
	}

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}
}
