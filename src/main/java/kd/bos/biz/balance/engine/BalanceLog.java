/*
 * Records one balance update run as a bal_balance_log header with one detail entry per rule, and
 * saves it in its own transaction. The calls follow an order: startLog creates the header and the
 * main entries, and startReTryLog appends retry entries after them. startRule stamps a rule's
 * start time before setSuccess or setFail measures that rule's use time, and save writes
 * everything. The header's result stays success unless setFail(ctx, e) is called, and that method
 * can also create the header by itself.
 */
package kd.bos.biz.balance.engine;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.biz.balance.util.BalanceMonitorLog;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 类说明:更新日志类
 */
class BalanceLog {

    private static final String T_LOG = "bal_balance_log";

    private static final String F_BILL_NAME = "billname";
    private static final String F_BILL_IDS_TAG = "billids_tag";
    private static final String F_OP = "op";
    private static final String F_TYPE = "type";
    private static final String F_USE_TIME = "usetime";
    private static final String F_START = "start";
    private static final String F_RESULT = "result";
    private static final String F_CREATER = "creater";

    private static final String F_DETAIL = "detail";

    private static final String EF_RULE_NO = "ruleno";
    private static final String EF_SEQ = "seq";
    private static final String EF_DB_RUTE = "dbrute";
    private static final String EF_RULE_START = "rulestart";
    private static final String EF_RULE_USE_TIME = "ruleusetime";
    private static final String EF_RULE_MSG = "rulemsg";


    private static final String F_HEAD_MSG = "headmsg";

    private static final String EF_RULE_RESULT = "ruleresult";
    /**
     * Main entries use 2, 1 and 0 for not run, success and failure; retry entries use 5, 3 and 4
     * for the same states.
     */
    private static final String RESULT_UNEXECUTED = "2";
    private static final String RESULT_SUCCESS = "1";
    private static final String RESULT_FAIL = "0";
    private static final String RESULT_TRY_UNEXECUTED = "5";
    private static final String RESULT_TRY_SUCCESS = "3";
    private static final String RESULT_TRY_FAIL = "4";

    private static final String TYPE_UPDATE = "1";
    private static final String TYPE_ROLLBACK = "0";

    private static Log log = LogFactory.getLog(BalanceLog.class);

    /**
     * Taken when the object is created, so the header's use time covers everything from then up to
     * save.
     */
    private Date start = TimeServiceHelper.now();

    private DynamicObject info;

    /**
     * Main entries keyed by rule number; if two rules share a number, both entries are added to
     * the header but the map keeps only the last.
     */
    private Map<String,DynamicObject> detailMap;

    private Map<String,DynamicObject> reTryDetailMap;

    public BalanceLog(){
        BalanceMonitorLog.info("初始化日志BalanceLog");
    }

    private void initLog(UpdateCtx ctx){
        // The header is built only once, and later calls keep the values from the first context.
        if(info == null){
            info = BusinessDataServiceHelper.newDynamicObject(T_LOG);
            info.set(F_BILL_NAME,ctx.getEntityNumber());
            info.set(F_BILL_IDS_TAG, SerializationUtils.toJsonString(ctx.getBillIds()));
            info.set(F_OP,ctx.getOp());
            // Type '0' marks a business rollback and '1' any other run.
            info.set(F_TYPE,ctx.isBizRollback() ? TYPE_ROLLBACK : TYPE_UPDATE);
            info.set(F_START,start);
            info.set(F_RESULT,RESULT_SUCCESS);
            info.set(F_CREATER, RequestContext.getOrCreate().getCurrUserId());
        }
    }

    public void startReTryLog(List<UpdateRule> rules,UpdateCtx ctx){
        // startLog has to run first, since this reads both info and detailMap.
        DynamicObjectCollection details = info.getDynamicObjectCollection(F_DETAIL);
        DynamicObject detail = null;
        String ruleNo = null;
        reTryDetailMap = new HashMap<>(rules.size());
        // Retry entries number on from the main ones: with three rules logged, the first retry
        // entry gets seq 4.
        int seq = detailMap.size() + 1;
        for (UpdateRule rule : rules) {
            detail = details.addNew();
            ruleNo = rule.getRuleNo();
            reTryDetailMap.put(ruleNo,detail);
            detail.set(EF_SEQ,seq++);
            detail.set(EF_RULE_NO,ruleNo);
            detail.set(EF_DB_RUTE,rule.getBalanceTB().getDbRoute().getRouteKey());
            detail.set(EF_RULE_RESULT,RESULT_TRY_UNEXECUTED);
        }
    }

    public void startLog(List<UpdateRule> rules,UpdateCtx ctx){
        initLog(ctx);
        DynamicObjectCollection details = info.getDynamicObjectCollection(F_DETAIL);
        DynamicObject detail = null;
        String ruleNo = null;
        // Replaced on each call, so a second startLog drops the lookup for earlier entries while
        // those entries stay in the header, and its sequence numbers start again at 1.
        detailMap = new HashMap<>(rules.size());
        int seq = 1;
        for (UpdateRule rule : rules) {
            detail = details.addNew();
            ruleNo = rule.getRuleNo();
            detailMap.put(ruleNo,detail);
            detail.set(EF_SEQ,seq++);
            detail.set(EF_RULE_NO,ruleNo);
            detail.set(EF_DB_RUTE,rule.getBalanceTB().getDbRoute().getRouteKey());
            detail.set(EF_RULE_RESULT,RESULT_UNEXECUTED);
        }
    }

    public void startRule(UpdateRule rule){
        startRule(rule,false);
    }

    public void startRule(UpdateRule rule,boolean isReTry){
        DynamicObject entry = isReTry ? reTryDetailMap.get(rule.getRuleNo()) : detailMap.get(rule.getRuleNo());
        entry.set(EF_RULE_START, TimeServiceHelper.now());
    }

    private long getUseTime(Date start){
        Date now =  TimeServiceHelper.now();
        return now.getTime() - start.getTime();
    }

    public void setSuccess(UpdateRule rule){
        setSuccess(rule,false);
    }

    public void setSuccess(UpdateRule rule,boolean isReTry){
        DynamicObject entry = isReTry ? reTryDetailMap.get(rule.getRuleNo()) : detailMap.get(rule.getRuleNo());
        entry.set(EF_RULE_RESULT,isReTry ? RESULT_TRY_SUCCESS : RESULT_SUCCESS);
        // Use time is the milliseconds since startRule stamped this entry, so startRule has to
        // have been called for the rule first.
        entry.set(EF_RULE_USE_TIME,getUseTime(entry.getDate(EF_RULE_START)));
    }

    public void setFail(UpdateRule rule,String msg){
        setFail(rule,msg,false);
    }

    public void setFail(UpdateRule rule,String msg,boolean isReTry){
        DynamicObject entry = isReTry ? reTryDetailMap.get(rule.getRuleNo()) : detailMap.get(rule.getRuleNo());
        entry.set(EF_RULE_RESULT,isReTry ? RESULT_TRY_FAIL : RESULT_FAIL);
        entry.set(EF_RULE_USE_TIME,getUseTime(entry.getDate(EF_RULE_START)));
        entry.set(EF_RULE_MSG,msg);
    }

    public void setFail(UpdateCtx ctx,Exception e){
        // Can be the first call on a fresh log because it builds the header itself; rule entries
        // are left as they are.
        initLog(ctx);
        info.set(F_RESULT,RESULT_FAIL);
        info.set(F_HEAD_MSG,BalanceUtil.parseMsg(e,1600));
    }

    public void save(){
        BalanceMonitorLog.info("保存BalanceLog");
        // Nothing was started, so nothing is written.
        if(info == null){
            return;
        }
        // A new transaction keeps the log write apart from the caller's transaction; a failed save
        // is rolled back and logged but never thrown, so the update's outcome does not depend on
        // it.
        try (TXHandle tx = TX.requiresNew("BalanceLog-save")) {
            try{
                info.set(F_USE_TIME,getUseTime(start));
                SaveServiceHelper.save(new DynamicObject[]{info});
            }catch (Exception e){
                tx.markRollback();
                log.error("余额更新——记录日志失败",e);
            }
        }
    }
}
