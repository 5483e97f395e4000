/*
 * Carries a rule, an update context and an update timestamp, and builds queries for the rows that
 * one update touched. Both query methods select snapshot rows whose fupdatetime equals the stored
 * update time, so setRule and setUpdateTime must be called before them. getUpdatedBalData then
 * selects the balance rows whose fkeycol appears among those snapshot rows.
 */
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;

import org.apache.commons.lang3.StringUtils;

public class BalanceUpdateArgs {
    private UpdateRule rule;

    private UpdateCtx ctx;

    private long updateTime;

    public UpdateRule getRule() {
        return rule;
    }

    public void setRule(UpdateRule rule) {
        this.rule = rule;
    }

    public UpdateCtx getCtx() {
        return ctx;
    }

    public void setCtx(UpdateCtx ctx) {
        this.ctx = ctx;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public DataSet getUpdatedBalData(String balTbCols) {
        return getUpdatedBalData(balTbCols, null, null);
    }

    /**
     * Optional filters are appended verbatim in parentheses: balTbQF applies to the balance table
     * and balSpQf to the snapshot subquery. With update time 1000 and balTbQF "x", the SQL reads
     * "... WHERE fkeycol IN (SELECT fkeycol FROM snap WHERE fupdatetime = 1000) AND (x)". The
     * query runs on the balance table's db route.
     */
    public DataSet getUpdatedBalData(String balTbCols, String balTbQF, String balSpQf) {
        BalanceTB balanceTB = this.rule.getBalanceTB();
        StringBuilder selectSQL = new StringBuilder("SELECT ").append(balTbCols).append(" FROM ");
        selectSQL.append(balanceTB.getTb()).append(" WHERE ").append("fkeycol").append(" IN (SELECT ");
        selectSQL.append("fkeycol").append(" FROM ").append(balanceTB.getSnapshotTb());
        selectSQL.append(createSnapQf(balSpQf));
        selectSQL.append(") ");
        if (StringUtils.isNotBlank(balTbQF)) {
            selectSQL.append(" AND (").append(balTbQF).append(") ");
        }
        return DB.queryDataSet(BalanceUpdateArgs.class.getName(), balanceTB.getDbRoute(), selectSQL.toString());
    }

    private StringBuilder createSnapQf(String balSpQf) {
        StringBuilder where = new StringBuilder();
        where.append(" WHERE ").append("fupdatetime").append(" = ").append(getUpdateTime());
        if (StringUtils.isNotBlank(balSpQf)) {
            where.append(" AND (").append(balSpQf).append(") ");
        }
        return where;
    }

    public DataSet getUpdatedSnapData(String snapCols, String balSpQf) {
        BalanceTB tb = this.rule.getBalanceTB();
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append(snapCols).append(" FROM ").append(tb.getSnapshotTb());
        sql.append(createSnapQf(balSpQf));
        return DB.queryDataSet(BalanceUpdateArgs.class.getName(), tb.getDbRoute(), sql.toString());
    }
}
