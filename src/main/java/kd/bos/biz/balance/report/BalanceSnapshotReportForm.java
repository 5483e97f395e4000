/*
 * Form side of the snapshot report, carrying filters given in the report's show parameters into
 * the live query. beforeBindData copies a preset balancetb value into balancetb_s and hides that
 * field. verifyQuery blocks a query until a balance table is chosen. beforeQuery forwards the id,
 * billid, entryid, billname and balancetb items, which the report query reads from its filter.
 */
package kd.bos.biz.balance.report;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class BalanceSnapshotReportForm extends AbstractReportFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ReportShowParameter fsp = (ReportShowParameter) getView().getFormShowParameter();
        ReportQueryParam params = fsp.getReportQueryParam();
        // Reports opened without query parameters keep the default filter.
        if (params == null) {
            return;
        }
        // 若打开参数中已指定余额表，则填入并隐藏余额表过滤项
        FilterItemInfo tb = params.getFilter().getFilterItem("balancetb");
        // Only set when the opener passed a balance table; otherwise the user picks one in
        // balancetb_s.
        if (tb != null) {
            getModel().setValue("balancetb_s", tb.getString());
            getView().setVisible(false, "balancetb_s");
        }
    }
    
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Without a chosen table, a tip is shown and returning false stops the query.
        FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("balancetb_s");
        if (filterItem.getValue()==null) {
            getView().showTipNotification(ResManager.loadKDString("请指定余额表后再查询", "BalanceSnapshotReport_2", "bos-biz-balance"));
            return false;
        }
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 将打开界面上的默认参数传入到queryParam里
        ReportShowParameter fsp = (ReportShowParameter) getView().getFormShowParameter();
        ReportQueryParam params = fsp.getReportQueryParam();
        if (params == null) {
            return;
        }
        // Each item is copied only when present in the opening parameters, so items without a
        // preset value stay absent from the query filter.
        FilterItemInfo tempItem = params.getFilter().getFilterItem("id");
        if (tempItem != null) {
            queryParam.getFilter().addFilterItem("id", tempItem.getValue());
        }
        tempItem = params.getFilter().getFilterItem("billid");
        if (tempItem != null) {
            queryParam.getFilter().addFilterItem("billid", tempItem.getValue());
        }
        tempItem = params.getFilter().getFilterItem("entryid");
        if (tempItem != null) {
            queryParam.getFilter().addFilterItem("entryid", tempItem.getValue());
        }
        tempItem = params.getFilter().getFilterItem("billname");
        if (tempItem != null) {
            queryParam.getFilter().addFilterItem("billname", tempItem.getValue());
        }
        tempItem = params.getFilter().getFilterItem("balancetb");
        if (tempItem != null) {
            queryParam.getFilter().addFilterItem("balancetb", tempItem.getValue());
        }
    }

}
