/*
 * Supplies the rows and columns of a report over a balance table's snapshot table. query builds
 * SQL over the snapshot table with fixed bill columns plus one column per balance-table field. It
 * adds a WHERE clause from the filter items with the values bound as parameters, runs the SQL on
 * the table's database route, and left-joins the update rule's number and name. getColumns adds
 * one column per balance field, with keys that match the query's aliases. Both paths share the
 * BalanceTB that getBalanceTb resolves once from the balancetb_s filter.
 */
package kd.bos.biz.balance.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceSnapshotReport extends AbstractReportListDataPlugin {

    /**
     * Separator between a column and its alias, as in "fid id", using SQL's alias form without AS.
     */
    private static final String AS = " ";

    /**
     * Entity queried for update rules, whose ids the snapshot rows hold in fupdateruleid.
     */
    private static final String UPDATE_RULE = "bal_balanceupdaterule";// 余额更新规则基础数据

    /**
     * Resolved once per plugin instance by getBalanceTb and reused by query and getColumns.
     */
    private BalanceTB balanceTb;

    @Override
    public DataSet query(ReportQueryParam report, Object param) throws Throwable {
        StringBuilder sql = new StringBuilder();
        // At most 10000 snapshot rows are read, newest first by fid given the ORDER BY added
        // below.
        sql.append(" SELECT TOP 10000 ").append("fid").append(AS).append("id");
        sql.append(',').append("fbillid").append(AS).append("billid");
        sql.append(',').append("fbillno").append(AS).append("billno");
        sql.append(',').append("fentryseq").append(AS).append("entryseq");
        sql.append(',').append("fkeycol").append(AS).append("keycol");
        sql.append(',').append("fentryid").append(AS).append("entryid");
        sql.append(',').append("fbillname").append(AS).append("billname");
        sql.append(',').append("fstatus").append(AS).append("status");
        sql.append(',').append("fupdatetype").append(AS).append("updatetype");
        sql.append(',').append("fupdatetime").append(AS).append("updatetime");
        sql.append(',').append("fupdateruleid").append(AS).append("updaterule");
        BalanceTB tb = getBalanceTb();
        // Fields of data types OCC, IN, OUT and INIT are selected under parse2SnapName of both the
        // physical field and the property. These are the same keys getOccColumns gives these
        // columns.
        Set<String> spCols =
                tb.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.OUT, BizDataType.INIT);
        Map<String, String> colFieldMap = tb.getColFieldMap();
        for (String spCol : spCols) {
            sql.append(',').append(BalanceTB.parse2SnapName(colFieldMap.get(spCol))).append(AS)
                    .append(BalanceTB.parse2SnapName(spCol));
        }
        // Fields of types COVER, PER and PERID keep their physical name and property key
        // unchanged.
        Set<String> notSpCols = tb.getColsByDataType(BizDataType.COVER, BizDataType.PER, BizDataType.PERID);
        for (String notSpCol : notSpCols) {
            sql.append(',').append(colFieldMap.get(notSpCol)).append(AS).append(notSpCol);
        }
        sql.append(" FROM ").append(tb.getSnapshotTb());
        List<Object> sqlParams = new ArrayList<>();
        // getFs adds to sqlParams in the same order it writes each ?, so placeholders and values
        // line up.
        StringBuilder where = getFs(tb, report, sqlParams);
        if (where.length() != 0) {
            sql.append(" WHERE ").append(where);
        }
        sql.append(" ORDER BY ").append("fid").append(" DESC ");
        String cols = "id,number,name";
        // Only update rules whose balancetablenumber equals this table's name are loaded for the
        // join.
        QFilter fs = new QFilter("balancetablenumber", "=", tb.getName());
        DataSet datas = DB.queryDataSet(BalanceSnapshotReport.class.getName(), tb.getDbRoute(), sql.toString(),
                sqlParams.toArray());
        DataSet rules = QueryServiceHelper.queryDataSet(BalanceSnapshotReport.class.getName(), UPDATE_RULE, cols,
                fs.toArray(), null);
        // Renaming the rule fields keeps them from clashing with snapshot columns such as id in
        // the joined result.
        rules = rules.select("id updateruleid,number updaterulenumber,name updaterulename");
        // A left join keeps snapshot rows whose updaterule matches no loaded rule, leaving their
        // rule columns empty.
        return datas.leftJoin(rules).on("updaterule", "updateruleid")
                .select(datas.getRowMeta().getFieldNames(), rules.getRowMeta().getFieldNames()).finish();
    }

    /**
     * Uses the primary key of the object chosen in balancetb_s as the table name. With no
     * selection or a blank key it throws a KDBizException carrying the same text the form shows.
     */
    private BalanceTB getBalanceTb() {
        if (balanceTb == null) {
            ReportQueryParam report = this.getQueryParam();
            String tbName = null;
            FilterItemInfo filterItem = report.getFilter().getFilterItem("balancetb_s");
            if (filterItem.getValue() != null) {
                tbName = ((DynamicObject) filterItem.getValue()).getPkValue().toString();
            }
            if (StringUtils.isBlank(tbName)) {
                throw new KDBizException(
                        ResManager.loadKDString("请指定余额表后再查询", "BalanceSnapshotReport_2", "bos-biz-balance"));
            }
            balanceTb = BalanceTB.getBalanceTB(tbName);
        }
        return balanceTb;
    }

    /**
     * 拼接快照表的过滤条件，文本条件的值通过 sqlParams 作为参数传入
     */
    private StringBuilder getFs(BalanceTB tb, ReportQueryParam report, List<Object> sqlParams) {
        // Each filter item that is present adds one condition, joined by AND through appendAnd.
        // The returned builder stays empty when none apply.
        StringBuilder where = new StringBuilder();
        FilterItemInfo info = report.getFilter().getFilterItem("id");
        boolean appendAnd = false;
        // The id filter names a balance-table row. For realtime tables, a subquery on tb.getTb()
        // selects that row's fkeycol. For period tables, the row's keycol and period value are
        // read first and both are matched.
        if (info != null) {
            String type = tb.getType();
            if ("realtime".equals(type)) {
                where.append("fkeycol").append("=(SELECT ").append("fkeycol").append(" FROM ");
                where.append(tb.getTb()).append(" WHERE ").append("fid").append("=?")
                        .append(')');
                sqlParams.add(info.getValue());
            }
            else if ("period".equals(type)) {
                String periodCol = tb.getPeriodCol();
                String fperiodCol = tb.getColFieldMap().get(periodCol);
                QFilter tempFs = new QFilter("id", "=", info.getValue());
                // queryOne loads keycol and the period property of that row by its id.
                DynamicObject result = QueryServiceHelper.queryOne(tb.getName(), "keycol," + periodCol,
                        tempFs.toArray());
                where.append("fkeycol").append("=?");
                sqlParams.add(result.get("keycol"));
                where.append(" AND ").append(fperiodCol).append("=?");
                sqlParams.add(result.get(periodCol));
            }
            appendAnd = true;
        }
        info = report.getFilter().getFilterItem("billname");
        if (info != null) {
            if (appendAnd) {
                where.append(" AND ");
            }
            where.append("fbillname").append("=?");
            sqlParams.add(info.getString());
            appendAnd = true;
        }
        info = report.getFilter().getFilterItem("billid");
        if (info != null) {
            if (appendAnd) {
                where.append(" AND ");
            }
            // The billid and entryid items hold lists. getIdsFilter writes one placeholder per
            // element, and every element is bound.
            List<Object> billIds = (List<Object>) info.getValue();
            where.append("fbillid").append(getIdsFilter(billIds));
            sqlParams.addAll(billIds);
            appendAnd = true;
        }
        info = report.getFilter().getFilterItem("entryid");
        if (info != null) {
            if (appendAnd) {
                where.append(" AND ");
            }
            List<Object> entryIds = (List<Object>) info.getValue();
            where.append("fentryid").append(getIdsFilter(entryIds));
            sqlParams.addAll(entryIds);
            appendAnd = true;
        }
        info = report.getFilter().getFilterItem("updatetype_s");
        if (info != null && StringUtils.isNotBlank(info.getValue())) {
            if (appendAnd) {
                where.append(" AND ");
            }
            where.append("fupdatetype").append("=").append(info.getInt());
            appendAnd = true;
        }
        info = report.getFilter().getFilterItem("status_s");
        if (info != null && StringUtils.isNotBlank(info.getValue())) {
            if (appendAnd) {
                where.append(" AND ");
            }
            where.append("fstatus").append("=? ");
            sqlParams.add(info.getString());
            appendAnd = true;
        }
        info = report.getFilter().getFilterItem("billno_s");
        if (info != null && StringUtils.isNotBlank(info.getValue())) {
            if (appendAnd) {
                where.append(" AND ");
            }
            where.append("fbillno").append("=? ");
            // Bill numbers are trimmed before binding.
            sqlParams.add(info.getString().trim());
            appendAnd = true;
        }
        info = report.getFilter().getFilterItem("entryseq_s");
        // An entry sequence of "0" adds no condition.
        if (info != null && !"0".equals(info.getValue().toString())) {
            if (appendAnd) {
                where.append(" AND ");
            }
            where.append("fentryseq").append("=?");
            sqlParams.add(info.getValue());
            appendAnd = true;
        }
        info = report.getFilter().getFilterItem("isnew_s");
        if (info != null && StringUtils.isNotBlank(info.getValue())) {
            if (appendAnd) {
                where.append(" AND ");
            }
            where.append("fisnew").append("=? ");
            sqlParams.add(info.getString());
            appendAnd = true;
        }
        return where;
    }

    /**
     * Appends the balance-field columns after the columns the framework passes in.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<ReportColumn> occColumns = getOccColumns();
        columns.addAll(occColumns);
        return columns;
    }

    /**
     * Returns " = ?" for one id and " IN (?,?,?)" for three, with one ? per element.
     */
    private String getIdsFilter(Collection<Object> ids) {
        StringBuilder idStr = new StringBuilder();
        int i = 0;
        for (Object billid : ids) {
            if (i != 0) {
                idStr.append(',');
            }
            idStr.append('?');
            i++;
        }
        if (ids.size() == 1) {
            return String.format(" = %s", idStr);
        }
        return String.format(" IN (%s)", idStr);
    }

    /**
     * Builds one column per balance field, captioned with the property's display name from the
     * entity metadata. OCC, IN, OUT and INIT fields become decimal columns keyed by their snapshot
     * names. The rest become text columns keyed by property name. Zero display is turned off on
     * every column.
     */
    private List<ReportColumn> getOccColumns() {
        BalanceTB tb = getBalanceTb();
        String name = tb.getName();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(name);
        Set<String> spCols =
                tb.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.OUT, BizDataType.INIT);
        Set<String> notSpCols = tb.getColsByDataType(BizDataType.COVER, BizDataType.PER, BizDataType.PERID);
        List<ReportColumn> colList = new ArrayList<>(spCols.size() + notSpCols.size());
        ReportColumn column = null;
        IDataEntityProperty pro = null;
        LocaleString localeStr = null;
        for (String col : spCols) {
            pro = type.findProperty(col);
            column = new ReportColumn();
            localeStr = new LocaleString(pro.getDisplayName().getLocaleValue());
            column.setCaption(localeStr);
            column.setFieldKey(BalanceTB.parse2SnapName(col));
            column.setFieldType("decimal");
            colList.add(column);
            column.setZeroShow(false);
        }
        for (String col : notSpCols) {
            pro = type.findProperty(col);
            column = new ReportColumn();
            localeStr = new LocaleString(pro.getDisplayName().getLocaleValue());
            column.setCaption(localeStr);
            column.setFieldKey(col);
            column.setFieldType("text");
            colList.add(column);
            column.setZeroShow(false);
        }
        return colList;
    }

}
