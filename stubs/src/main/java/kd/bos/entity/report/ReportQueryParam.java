// Stand-in for the host platform's ReportQueryParam: a report query's filter.
package kd.bos.entity.report;

public class ReportQueryParam {
	private FilterInfo filter = new FilterInfo();

	public FilterInfo getFilter() {
		return filter;
	}

	public void setFilter(FilterInfo filter) {
		this.filter = filter;
	}
}
