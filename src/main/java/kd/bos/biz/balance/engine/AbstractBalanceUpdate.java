/*
 * Applies a balance update rule's change to the balance tables for the bills in an UpdateCtx, and
 * leaves the writing of snapshot rows and batched balance changes to concrete subclasses. doUpdate
 * takes one of two paths. A normal run calls the plugin before hooks, marks the bills' current
 * snapshot rows with a fresh update time, inserts new rows on forward operations, recomputes
 * balances, runs the after hooks and stores the update time in the context. A business rollback
 * reads that stored time back, reverses the change and restores the marked rows. The update time,
 * bill id filter, default record parameters and plugin arguments are cached on the instance and
 * shared by these steps.
 */
package kd.bos.biz.balance.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.biz.balance.util.BalanceMonitorLog;
import kd.bos.biz.balance.util.QFUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * 类说明:抽象更新处理类，抽取精简字段类处理和汇总类处理的共同点
 *      提供波动计算模板
 */
public abstract class AbstractBalanceUpdate implements IBalanceUpdate {

    protected UpdateRule rule;
    protected BalanceTB balanceTB;
    /**
     * 更新类型，增加余额还是减少余额
     */
    protected final BigDecimal dataDt;
    protected UpdateCtx ctx;
    /**
     * One value stamps every snapshot row this run touches, so a later business rollback can find
     * those rows by it; on such a rollback it is the value saved in the context for this rule and
     * may be null.
     */
    protected final Long updateTime;
    /**
     * 是否向前执行（是否是提交操作）
     */
    protected final boolean forwardOp;
    protected static final int BATCH_SIZE = 10000;
    /**
     * 加载的源单数据
     */
    protected DataSet data;
    /**
     * 业务回滚标记，业务回滚的特殊对待
     */
    protected boolean bizRollback;

    public AbstractBalanceUpdate(UpdateCtx ctx, UpdateRule rule){
        BalanceMonitorLog.info("初始化更新引擎，"+rule);
        this.rule = rule;
        this.ctx = ctx;
        this.balanceTB = this.rule.getBalanceTB();
        this.forwardOp = rule.isForwardOp(ctx.getOp());

        this.bizRollback = ctx.isBizRollback();
        // Source bill data is loaded only for a forward run that is not a business rollback; in
        // every other case data stays null.
        boolean needSrcData = this.forwardOp && !this.bizRollback;

        // The sign of the change is the rule's update type times +1 on a forward operation or -1
        // otherwise; for example, an update type of 1 under a non-forward operation gives -1.
        this.dataDt =  new BigDecimal((this.forwardOp ? 1 : -1) * rule.getUpdateType());
        // A business rollback reuses the time that the earlier run stored through
        // ctx.setUpdateTime under this rule's id; any other run gets a new global id as its time.
        this.updateTime = bizRollback ? ctx.getUpdateTime(rule.getId())
                : Long.valueOf(DB.genGlobalLongId());
        if (needSrcData){
            BalanceMonitorLog.info("加载源单数据");
            this.data = BalanceUtil.getData(ctx,rule);
        }
    }

    @Override
    public void doReCal(){
        // Recalculation marks the current rows, inserts rows again and reapplies the change
        // without calling any plugin hook and without checking forwardOp.
        updateRecordTime();
        insertUpdateRecord();
        batchUpdate(false);
    }

    @Override
    public UpdateRule getRule() {
        return this.rule;
    }

    @Override
    public void doUpdate() {
        if(bizRollback){
            doBizRollback();
        }else{
            doUpdateBalance();
        }
    }

    private void doBizRollback(){
        BalanceMonitorLog.info("doBizRollback");
        // A null time means the context holds no earlier update for this rule, so there is nothing
        // to undo.
        if (updateTime == null) {
            return;
        }
        //回退波动
        batchUpdate(true);
        //删除流水
        deleteUpdateRecord();
        //重置状态
        resetRecordStatus();
    }

    /**
     * 实际批量更新数据方法
     * @param rollback 是否是回滚
     */
    abstract protected void batchUpdate(boolean rollback);

    /**
     * 根据更新时间删除流水
     */
    private int deleteUpdateRecord(){
        // This runs before resetRecordStatus. It removes the 'A' rows inserted under this update
        // time, and only afterwards are the rows that updateRecordTime marked 'B' turned back to
        // 'A'. In the other order, the restored rows would carry status 'A' and this time and
        // would be deleted as well.
        StringBuilder sql = new StringBuilder();
        sql.append(" DELETE FROM ").append(balanceTB.getSnapshotTb());
        sql.append(" WHERE ").append("fupdatetime").append(" = ").append(this.updateTime);
        sql.append(" AND ").append("fstatus").append(" = '").append("A").append("' ");
        sql.append(" AND ").append("fbillid").append(getIdsFilter());
        return DB.update(balanceTB.getDbRoute(),sql.toString());
    }

    /**
     * 根据更新时间重置流水状态
     */
    private int resetRecordStatus(){
        // Reverses updateRecordTime: every row of these bills stamped with this update time
        // becomes current again, with status 'A' and isnew '1'.
        StringBuilder sql = new StringBuilder();
        sql.append(" UPDATE ").append(balanceTB.getSnapshotTb()).append(" SET ");
        sql.append("fstatus").append(" = '").append("A").append("' ");
        sql.append(", ").append("fisnew").append(" = '").append("1").append("' ");
        sql.append(" WHERE ").append("fupdatetime").append(" = ").append(this.updateTime);
        sql.append(" AND ").append("fbillid").append(getIdsFilter());
        return DB.update(balanceTB.getDbRoute(),sql.toString());
    }
    private String idFs;
    protected final String getIdsFilter() {
        // Built once from the context's bill ids and reused by every statement; the text is
        // appended right after the column name, so it has to carry the comparison itself.
        if(this.idFs == null){
            this.idFs = QFUtil.getIdsFilter(ctx.getBillIds());
        }
        return this.idFs;
    }

    /**
     * 执行波动更新模板方法
     */
    private void doUpdateBalance() {
        BalanceMonitorLog.info("doUpdateBalance");
        beforeUpdate();

        //先更新当前单据对应流水的更新时间
        updateRecordTime();
        //正向操作时插入流水
        if (this.forwardOp) {
            // Old rows are marked first so that only the rows inserted here keep status 'A' under
            // this time; a non-forward operation inserts nothing, so all of the bills' rows for
            // this rule end up marked 'B'.
            insertUpdateRecord();
        }
        //重新计算当前维度的波动值
        beforeJoinUpdate();
        batchUpdate(false);
        afterUpdate();
        // Saved per rule id so that a later business rollback on this context gets the same update
        // time in its constructor.
        ctx.setUpdateTime(rule.getId(),this.updateTime);
    }

    /**
     * 更新记录值
     */
    private int updateRecordTime(){
        // Retires the current rows of these bills for this rule: status 'A' becomes 'B', isnew
        // becomes '0', and they take this run's update time, which is how doBizRollback finds them
        // later.
        StringBuilder sql = new StringBuilder();
        sql.append(" UPDATE ").append(balanceTB.getSnapshotTb()).append(" SET ");
        sql.append("fupdatetime").append(" = ").append(this.updateTime);
        sql.append(", ").append("fstatus").append(" = '").append("B").append("' ");
        sql.append(", ").append("fisnew").append(" = '").append("0").append("' ");
        sql.append(" WHERE ").append("fbillid").append(getIdsFilter());
        sql.append(" AND ").append("fstatus").append(" = '").append("A").append("' ");
        sql.append(" AND ").append("fupdateruleid").append(" = '").append(rule.getId()).append("' ");
        return DB.update(balanceTB.getDbRoute(),sql.toString());
    }

    /**
     * 插入记录
     */
    abstract protected void insertUpdateRecord();

    /**
     * 在新事务中尝试插入新的维度记录，出现唯一约束冲突时再重试一次
     */
    protected void tryAddNewBalanceRecord(Map<String, Key> keyMap) {
        // A unique-key clash on the first attempt gets exactly one more attempt; a second clash
        // throws.
        boolean needRetry = tryCreateInNewTX(keyMap,true);
        if (needRetry){
            tryCreateInNewTX(keyMap,false);
        }
    }

    private boolean tryCreateInNewTX(Map<String, Key> keyMap,boolean needRetry){
        // Each attempt runs in its own new transaction, so a failed insert is rolled back by
        // itself, apart from the caller's transaction.
        try (TXHandle tx = TX.requiresNew("tryAddNewBalanceRecord")) {
            try{
                tryCreate(keyMap);
            }catch (Exception e){
                tx.markRollback();
                // Only a unique-key error is retried. On the first attempt it is reported by
                // returning true, on the second it becomes a KDBizException, and any other error
                // propagates unchanged.
                if(isUniqueError(e)){
                    if(needRetry){
                        return true;
                    }else{
                        throw new KDBizException("isUniqueError"
                                +ResManager.loadKDString("出现了插入相同的余额记录的情况，请业务重新执行操作",
                                "AbstractBalanceUpdate_1","bos-biz-balance"));
                    }
                }else{
                    throw e;
                }
            }
        }
        return false;
    }

    private boolean isUniqueError(Exception e){
        // A unique-key error is recognised by message text: 'Duplicate entry', the ORA-00001 code,
        // or the phrase 'unique constraint'. A null or empty message counts as some other error.
        String msg = e.getMessage();
        if(StringUtils.isEmpty(msg)){
            return false;
        }
        return msg.contains("Duplicate entry")
                || msg.contains("ORA-00001")
                || msg.contains("unique constraint");
    }

    abstract protected void tryCreate(Map<String, Key> keyMap);

    private Map<String,Object> defaultParam;
    protected Map<String,Object> getDefaultParams(){
        // The same map instance is returned on every call with only 'id' replaced by a new global
        // id, so a caller has to read or copy it before the next call; new records start with
        // status 'A' and isnew '1' under this run's update time.
        if(defaultParam == null){
            defaultParam = new HashMap<>(16);
            defaultParam.put("billname",ctx.getEntityNumber());
            defaultParam.put("updatetime",this.updateTime);
            defaultParam.put("updatetype",rule.getUpdateType());
            defaultParam.put("updaterule",rule.getId());
            defaultParam.put("status","A");
            defaultParam.put("isnew","1");
        }
        defaultParam.put("id",DB.genGlobalLongId());
        return defaultParam;
    }
    private List<IBalanceUpdatePlugin> plugins;
    private BalanceUpdateArgs args;

    private void afterUpdate(){
        List<IBalanceUpdatePlugin> ps = getPlugins();
        BalanceUpdateArgs args = createPluginArgs();
        for (IBalanceUpdatePlugin plugin : ps) {
            // Forward operations call afterUpdate and other operations call afterRollback, plugin
            // by plugin in configured order.
            if(this.forwardOp){
                plugin.afterUpdate(args);
            }else{
                plugin.afterRollback(args);
            }
        }
    }

    private void beforeUpdate(){
        List<IBalanceUpdatePlugin> ps = getPlugins();
        BalanceUpdateArgs args = createPluginArgs();
        for (IBalanceUpdatePlugin plugin : ps) {
            if(this.forwardOp){
                plugin.beforeUpdate(args);
            }else{
                plugin.beforeRollback(args);
            }
        }
    }

    private void beforeJoinUpdate(){
        List<IBalanceUpdatePlugin> ps = getPlugins();
        BalanceUpdateArgs args = createPluginArgs();
        for (IBalanceUpdatePlugin plugin : ps) {
            // Unlike the other hooks, this one is called on forward and non-forward runs alike,
            // after the snapshot rows are written and before batchUpdate.
            plugin.beforeJoinUpdate(args);
        }
    }

    private BalanceUpdateArgs createPluginArgs(){
        // One argument object is built and handed to every hook of every plugin, so a value one
        // plugin sets on it is seen by later hooks.
        if(this.args == null){
            BalanceUpdateArgs args = new BalanceUpdateArgs();
            args.setCtx(this.ctx);
            args.setRule(this.rule);
            args.setUpdateTime(this.updateTime);
            this.args = args;
        }
        return this.args;
    }

    private List<IBalanceUpdatePlugin> getPlugins(){
        // Plugins are instantiated once by reflection through their no-argument constructor. If
        // any class fails to load or is no plugin, `plugins` stays null and the next call tries
        // again.
        if(this.plugins == null){
            List<String> pluginNames = this.balanceTB.getPlugins();
            List<IBalanceUpdatePlugin> tempPlugins = new ArrayList<>(pluginNames.size());
            // Holds the class currently being loaded so the error message names the one that
            // failed.
            String pluginName = null;
            try {
                for (String plugin : pluginNames) {
                    pluginName = plugin;
                    Class pluginClass = Class.forName(plugin);
                    tempPlugins.add((IBalanceUpdatePlugin) pluginClass.newInstance());
                }
                // The list is stored only after every plugin has loaded, so a partial list is
                // never cached.
                this.plugins = tempPlugins;
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e) {
                throw new KDBizException(ResManager.loadResFormat("插件【%1】不存在或者该插件没有实现接口【%2】",
                        "BalanceUpdateEngine_0", "bos-biz-balance",
                        pluginName,IBalanceUpdatePlugin.class.getName()));
            }
        }
        return this.plugins;
    }

    protected Map<String, Object> getRddColValues(Row row) {
        Set<String> cols = this.rule.getRddCol4Update();
        // An empty column set gives null rather than an empty map, and putRddColValue treats null
        // as nothing to copy.
        if(cols.isEmpty()){
            return null;
        }
        Map<String, Object> result = new HashMap<>(cols.size());
        for (String col : cols) {
            result.put(col,row.get(col));
        }
        return result;
    }

    protected void putRddColValue(DynamicObject record, Key key) {
        Map<String, Object> rddColValues = key.getRddColValues();
        if(rddColValues == null){
            return;
        }
        for (Map.Entry<String, Object> values : rddColValues.entrySet()) {
            // Each value is set on the record under the same column name it was read from in the
            // source row.
            record.set(values.getKey(),values.getValue());
        }
    }
}
