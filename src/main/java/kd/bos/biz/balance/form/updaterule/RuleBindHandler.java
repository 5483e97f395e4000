/*
 * Fills the balance update rule form from stored rule metadata and keeps its dependent choices in
 * step. init writes the header fields first, because later steps read the form's bal and bill
 * values. It then sets the operation choices, the data filter, the dimension value-type options
 * and finally the entry grids. setEntryConfig rebuilds the dimension, occurrence and sort grids
 * from the balance table's column types and the rule's field mappings, keyed by balance column,
 * and derives the update policy from them. periodQtyTypeChanged locks or frees occurrence value
 * types for period balance tables and resets the period policy options; RulePackager reads the
 * same form keys back when saving.
 */
package kd.bos.biz.balance.form.updaterule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.engine.RuleCompatibleUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceDataFilterPolicy;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.balance.policy.BalanceSortCol;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据规则绑定表单
 */
class RuleBindHandler {

    /**
     * Order matters here: setBase must run first, because setDimValtypes reads the bal entity it
     * assigns and setEntryConfig reads both bal and bill; if no bal is set, every entry grid is
     * left empty.
     */
    public static void init(IFormView view, BalanceUpdateRuleMetadata metaData) {
        BalanceUpdateRuleElement rule = metaData.getRuleElement();
        setBase(view, metaData);
        setOpTime(view, rule);
        setFilters(view, rule);
        setDimValtypes(view);
        setEntryConfig(view, rule);
    }

    /**
     * Rebuilds the dimvaltype combo: VAL_TYPE_SRC_COL and VAL_TYPE_SYS_DEF are always offered, and
     * VAL_TYPE_NOT_MATCH is added only when the balance table's balancetype is not "period"; a
     * null bal counts as non-period, so all three options appear.
     */
    public static void setDimValtypes(final IFormView view) {
        DynamicObject bal = view.getModel().getDataEntity().getDynamicObject("bal");
        boolean isPeriodBal = bal != null && "period".equals(bal.getString("balancetype"));
        final List<ComboItem> combos = new ArrayList<ComboItem>(3);
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("取源单字段", "RuleBindHandler_0", "bos-biz-balance")), BalConst.VAL_TYPE_SRC_COL));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("系统默认值", "RuleBindHandler_2", "bos-biz-balance")), BalConst.VAL_TYPE_SYS_DEF));
        if (!isPeriodBal) {
            combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("不匹配", "RuleBindHandler_3", "bos-biz-balance")), BalConst.VAL_TYPE_NOT_MATCH));
        }
        final ComboEdit edit = view.getControl("dimvaltype");
        edit.setComboItems(combos);
    }

    /**
     * Copies the metadata and rule header into the form; bal and bill are set by number, and the
     * field lookups at the end depend on bill resolving to an entity.
     */
    private static void setBase(IFormView view, BalanceUpdateRuleMetadata metaData) {
        BalanceUpdateRuleElement rule = metaData.getRuleElement();
        IDataModel model = view.getModel();
        model.setValue("devtype", metaData.getDevType());
        model.setValue("masterid", metaData.getMasterId());
        model.setValue("isv", metaData.getIsv());
        model.setValue("id", rule.getId());
        model.setValue("number", rule.getNumber());
        model.setValue("name", rule.getName());
        model.setValue("bal", rule.getBalanceTableNumber());
        model.setValue("bill", rule.getSourceEntityNumber());
        String updateType = rule.getUpdateType();
        // A blank stored update type is shown as "0", so the combo is never left empty by this
        // step.
        if (StringUtils.isBlank(updateType)) {
            updateType = "0";
        }
        model.setValue("updatetype", updateType);
        model.setValue("sysstatus", rule.getSysStatus());
        model.setValue("custstatus", rule.getCustStatus());
        // The enable checkbox is true only when custstatus equals CUST_STATUS_ENABLE; RulePackager
        // maps the checkbox back to an enable or disable status on save.
        model.setValue("enable", BalConst.CUST_STATUS_ENABLE.equals(rule.getCustStatus()));
        model.setValue("periodpolicy", rule.getPeriodFilterType());
        model.setValue("periodqtytype", rule.getPeriodQtyType());
        // eType stays null when no bill is selected, and then the periodfield, billmaincol and
        // bizdatefield calls write nothing, while year and month may still resolve through the
        // period entity.
        MainEntityType eType =null;
        //业务期间
        DynamicObject bill = (DynamicObject) model.getValue("bill");//单据
        if(bill!=null) {
            eType = MetadataServiceHelper.getDataEntityType(bill.getString("id"));
        }
        setFieldValue(model, eType, rule.getPeriodField(), "periodfield");
        setFieldValue(model, eType, rule.getSrcMainField(), "billmaincol");//单据主数据
        //业务年、月
        setYearMonthFieldValue(model, eType, rule.getYearField(), "yearfield");
        setYearMonthFieldValue(model, eType, rule.getMonthField(), "monthfield");
        setFieldValue(model, eType, rule.getBizDateField(), "bizdatefield");
    }

    /**
     * Year and month columns are looked up on the bill entity unless periodpolicy is
     * VAL_PERIOD_BY_COL, in which case RuleUtil.getPeriodEntityType supplies the entity;
     * periodpolicy must therefore already be on the form, as setBase ensures by setting it first.
     */
    private static void setYearMonthFieldValue(IDataModel model, MainEntityType eType,
        String field, String key) {
        String policy =(String)model.getValue("periodpolicy");
        if(BalConst.VAL_PERIOD_BY_COL.equals(policy)) {
            eType = RuleUtil.getPeriodEntityType(model);
        }
        setFieldValue(model, eType, field, key);
    }

    /**
     * Writes the field key and, under key + "name", its display name resolved on eType; for
     * example key periodfield also fills periodfieldname. Nothing is written when the field or
     * entity is null, so the form keeps its prior values.
     */
    private static void setFieldValue(IDataModel model, MainEntityType eType, String field,
        String key) {
        if(field!=null && eType!=null) {
            model.setValue(key,field);
            model.setValue(key + "name",RuleUtil.getColFullName(eType,field));
        }
    }

    /**
     * RuleUtil.reSetOpSelect runs before the stored operations are assigned; a blank update or
     * rollback value is skipped, leaving whatever the form already holds.
     */
    private static void setOpTime(IFormView view, BalanceUpdateRuleElement rule) {
        RuleUtil.reSetOpSelect(view);
        IDataModel model = view.getModel();
        if(StringUtils.isNotBlank(rule.getUpdate())) {
            model.setValue("update", rule.getUpdate());
        }
        if(StringUtils.isNotBlank(rule.getRollback())) {
            model.setValue("rollback", rule.getRollback());
        }
    }

    /**
     * Shows the condition's description in datafilter and keeps the whole condition as JSON in
     * datafilterformula_tag, which RulePackager deserializes on save; with no condition both
     * fields are left as they are.
     */
    private static void setFilters(IFormView view, BalanceUpdateRuleElement rule) {
        BalanceDataFilterPolicy policy = rule.getDfPolicy();
        BalanceCondition condition = policy.getBalanceCondition();
        if (condition == null) return;
        IDataModel model = view.getModel();
        model.setValue("datafilter", condition.getExprDesc());
        model.setValue("datafilterformula_tag",SerializationUtils.toJsonString(condition));
    }

    /**
     * Clearing all three grids first means each call starts from empty grids and never appends to
     * rows from an earlier call; with no bal selected the grids stay empty.
     */
    public static void setEntryConfig(IFormView view, BalanceUpdateRuleElement rule) {
        IDataModel model = view.getModel();
        model.deleteEntryData("dimentry");
        model.deleteEntryData("occentry");
        model.deleteEntryData("sortentry");
        DynamicObject bal = model.getDataEntity().getDynamicObject("bal");
        if(bal==null) return;
        String balName = bal.getString("id");
        MainEntityType eType = MetadataServiceHelper.getDataEntityType(balName);
        BalanceTB tb = BalanceTB.getBalanceTB(balName);
        Map<String, BizDataType> colTypes = getColTypes(tb);
        // Dimension rows come from MAIN and DIM columns and occurrence rows from OCC, COVER, RDD,
        // INIT, IN and OUT columns; a column of any other type gets no row in either grid.
        Collection<String> dimEntryCols =tb.getColsByDataType(BizDataType.MAIN,BizDataType.DIM);
        Collection<String> occEntryCols =tb.getColsByDataType(BizDataType.OCC,BizDataType.COVER,BizDataType.RDD,
            BizDataType.INIT,BizDataType.IN,BizDataType.OUT);
        // handleCompatible runs before the mappings are read, so the grids are built from the rule
        // and column lists as that call leaves them.
        RuleCompatibleUtil.handleCompatible(rule,dimEntryCols,occEntryCols);
        Map<String, BalanceFieldMapItem> itemMap = getRuleEntryConfig(rule);
        initDimEntry(model,itemMap,colTypes, dimEntryCols, eType);
        setUpdatePolicy(model,dimEntryCols,itemMap);
        initOccEntry(model,itemMap,colTypes,occEntryCols,eType);
        // periodQtyTypeChanged must follow initOccEntry, because it walks the occurrence rows just
        // created and may overwrite their value types.
        periodQtyTypeChanged(view);
        initSortEntry(model,eType,rule);
    }

    /**
     * Inverts the table's type-to-columns map into column-to-type; if a column is listed under
     * more than one type, the type iterated last wins.
     */
    private static Map<String, BizDataType> getColTypes(BalanceTB tb) {
        Map<BizDataType, Set<String>> colType = tb.getColType();
        Map<String, BizDataType> colTypes = new HashMap<String, BizDataType>(32);
        Set<String> cols = null;
        BizDataType type = null;
        for(Map.Entry<BizDataType, Set<String>> entry:colType.entrySet()){
            cols = entry.getValue();
            type = entry.getKey();
            for(String col:cols){
                colTypes.put(col,type);
            }
        }
        return colTypes;
    }

    /**
     * Recreates one sortentry row per stored sort column, in stored order; i walks the indexes
     * returned by the batch insert in step with the list.
     */
    private static void initSortEntry(IDataModel model, MainEntityType eType,BalanceUpdateRuleElement rule) {
        if(rule==null) return;
        List<BalanceSortCol> rows = rule.getSortEntryRows();
        if(rows.isEmpty()) return;
        int[] indexs = model.batchCreateNewEntryRow("sortentry", rows.size());
        int i = 0, index = 0;
        String col = null, colFullName = null;
        for(BalanceSortCol row:rows) {
            index = indexs[i++];
            col = row.getCol();
            colFullName = RuleUtil.getColFullName(eType,col);
            model.setValue("sortcol", col, index);
            model.setValue("sortcolname",colFullName,index);
            model.setValue("sorttype", row.getSortType(), index);
        }
    }

    /**
     * Any dimension column mapped with VAL_TYPE_NOT_MATCH makes updatepolicy MATCH_PART and ends
     * the loop; otherwise it is MATCH_ALL. RulePackager applies the same test when deciding
     * whether sort rows are saved.
     */
    private static void setUpdatePolicy(IDataModel model,Collection<String> entryCols,
        Map<String, BalanceFieldMapItem> itemMap) {
        BalanceFieldMapItem item = null;
        for(String entryCol:entryCols){
            item = itemMap.get(entryCol);
            if(item!=null && BalConst.VAL_TYPE_NOT_MATCH.equals(item.getValType())){
                model.setValue("updatepolicy",BalConst.MATCH_PART);
                return ;
            }
        }
        model.setValue("updatepolicy",BalConst.MATCH_ALL);
    }

    /**
     * Adds one dimentry row per dimension column with its display name and type. A mapped column
     * takes the mapping's value type, and only VAL_TYPE_SRC_COL also fills dimbillcol and its
     * name; an unmapped column defaults to VAL_TYPE_SRC_COL with no bill column.
     */
    private static void initDimEntry(IDataModel model, Map<String, BalanceFieldMapItem> itemMap,
        Map<String, BizDataType> balConfigCols, Collection<String> entryCols, MainEntityType eType) {
        if(entryCols.isEmpty()) return;
        int[] indexs = model.batchCreateNewEntryRow("dimentry", entryCols.size());
        int i=0, index =0;
        MainEntityType billEntity = null;
        BalanceFieldMapItem tempItem = null;
        String fullName = null;
        for(String col:entryCols) {
            index = indexs[i++];
            model.setValue("dimbalcol", col, index);
            fullName = RuleUtil.getColFullName(eType,col);
            model.setValue("dimbalcolname",fullName,index);
            model.setValue("dimcoltype",balConfigCols.get(col).getNumber(),index);
            model.setValue("dimcoltypename",balConfigCols.get(col).getName(),index);
            tempItem = itemMap.get(col);
            if(tempItem!=null) {
                // The bill entity is loaded once, on the first mapped column, and reused for the
                // later rows.
                if(billEntity==null){
                    DynamicObject bill = (DynamicObject) model.getValue("bill");
                    billEntity = MetadataServiceHelper.getDataEntityType(bill.getString("id"));
                }
                String sourceFieldKey = tempItem.getSourceField(), sourceFieldKeyName,valType;
                valType =tempItem.getValType();
                model.setValue("dimvaltype", valType,index);
                if(BalConst.VAL_TYPE_SRC_COL.equals(valType)){
                    model.setValue("dimbillcol", sourceFieldKey,index);
                    sourceFieldKeyName =  RuleUtil.getColFullName(billEntity,sourceFieldKey);
                    model.setValue("dimbillcolname",sourceFieldKeyName,index);
                }
            }else{
                model.setValue("dimvaltype", BalConst.VAL_TYPE_SRC_COL,index);
            }
        }
    }

    /**
     * Adds one occentry row per occurrence column. Unlike dimension rows, an unmapped column gets
     * no value type, and a mapped source field is shown whenever it is non-blank, whatever the
     * value type.
     */
    private static void initOccEntry(IDataModel model, Map<String, BalanceFieldMapItem> itemMap,
        Map<String, BizDataType> balConfigCols, Collection<String> entryCols,MainEntityType eType) {
        if(entryCols.isEmpty()) return;
        int[] indexs = model.batchCreateNewEntryRow("occentry", entryCols.size());
        int i=0, index =0;
        MainEntityType billEntity = null;
        BalanceFieldMapItem tempItem = null;
        String fullName;
        for(String col:entryCols) {
            index = indexs[i++];
            model.setValue("occbalcol", col, index);
            fullName = RuleUtil.getColFullName(eType,col);
            model.setValue("occbalcolname",fullName,index);
            model.setValue("occcoltype",balConfigCols.get(col).getNumber(),index);
            model.setValue("occcoltypename",balConfigCols.get(col).getName(),index);
            tempItem = itemMap.get(col);
            if(tempItem!=null) {
                if (billEntity==null) {
                    DynamicObject bill = (DynamicObject) model.getValue("bill");
                    billEntity = MetadataServiceHelper.getDataEntityType(bill.getString("id"));
                }
                String sourceFieldKey = tempItem.getSourceField(), sourceFieldKeyName;
                if(StringUtils.isNotBlank(sourceFieldKey)) {
                    model.setValue("occbillcol", sourceFieldKey,index);
                    sourceFieldKeyName = RuleUtil.getColFullName(billEntity,sourceFieldKey);
                    model.setValue("occbillcolname",sourceFieldKeyName,index);
                }
                String valType =tempItem.getValType();
                model.setValue("occvaltype",valType,index);
                // The available-quantity formula is kept both as a readable description and as
                // JSON in occavbqtyformula, which is the value RulePackager parses back.
                BalanceFormula occAvbQtyFormula =tempItem.getOccAvbQtyFormula();
                if(occAvbQtyFormula!=null) {
                    model.setValue("occavbqty",occAvbQtyFormula.getExprDesc(),index);
                    model.setValue("occavbqtyformula",SerializationUtils.toJsonString(occAvbQtyFormula),index);
                }
            }
        }
    }

    /**
     * Indexes the rule's field mappings by target balance column; when two mappings share a
     * target, the later one replaces the earlier. A null rule yields an empty map, so every column
     * is treated as unmapped.
     */
    private static Map<String, BalanceFieldMapItem> getRuleEntryConfig(BalanceUpdateRuleElement rule) {
        Map<String, BalanceFieldMapItem> itemMap = new HashMap<String, BalanceFieldMapItem>(16);
        if(rule==null) return itemMap;
        BalanceFieldMapPolicy policy = rule.getFieldMapPolicy();
        List<BalanceFieldMapItem> items = policy.getBalanceFieldMapItems();
        for(BalanceFieldMapItem item:items){
            itemMap.put(item.getTargetField(), item);
        }
        return itemMap;
    }

    /**
     * Acts only for period balance tables. For each occurrence row, isEdit decides from the row's
     * column type and periodqtytype whether occvaltype stays editable; a locked row is forced to
     * VAL_TYPE_NOT_MATCH and its bill column is cleared, so any earlier mapping on it is dropped.
     */
    public static void periodQtyTypeChanged(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject bal = model.getDataEntity().getDynamicObject("bal");
        if(bal==null || !"period".equals(bal.getString("balancetype"))){
            return ;
        }
        String periodQtyType = model.getDataEntity().getString("periodqtytype");
        int count = model.getEntryRowCount("occentry");
        String type = null;
        boolean canEdit ;
        for(int i = 0; i< count; i++) {
            type = (String) model.getValue("occcoltype", i);
            canEdit = isEdit(type,periodQtyType);
            view.setEnable(canEdit,i,"occvaltype");
            if(!canEdit){
                model.setValue("occvaltype",BalConst.VAL_TYPE_NOT_MATCH,i);
                model.setValue("occbillcol",null,i);
                model.setValue("occbillcolname",null,i);
            }
        }
        handleCalPeriodPolicy(view,BalConst.VAL_INIT_QTY.equals(periodQtyType));
    }

    /**
     * Rebuilds the periodpolicy combo with three fixed options, plus VAL_PERIOD_SET_ZERO only when
     * the period quantity type is VAL_INIT_QTY.
     */
    private static void handleCalPeriodPolicy(IFormView view,boolean isUpdateInitQty) {
        final List<ComboItem> combos = new ArrayList<ComboItem>(3);
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("按源单期间年月字段计算", "RuleBindHandler_4", "bos-biz-balance")), BalConst.VAL_PERIOD_BY_YEAR_MONTH));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("按源单期间字段计算", "RuleBindHandler_5", "bos-biz-balance")), BalConst.VAL_PERIOD_BY_COL));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("按源单日期字段计算", "RuleBindHandler_6", "bos-biz-balance")), BalConst.VAL_PERIOD_BY_DATE));
        final ComboEdit edit = view.getControl("periodpolicy");
        if(isUpdateInitQty){
            combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("统一记为0期", "RuleBindHandler_7", "bos-biz-balance")), BalConst.VAL_PERIOD_SET_ZERO));
        }
        edit.setComboItems(combos);
    }

    /**
     * Under VAL_INIT_QTY every row is editable; COVER and RDD rows are editable under any policy,
     * and IN or OUT rows only when the policy names the same direction. For example, policy
     * VAL_IN_QTY with an OUT column returns false, so that row is locked.
     */
    private static boolean isEdit(String type, String policy) {
        return BalConst.VAL_INIT_QTY.equals(policy) ||
            BizDataType.COVER.getNumber().equals(type) ||
            BizDataType.RDD.getNumber().equals(type) ||
            (BalConst.VAL_IN_QTY.equals(policy)&&BizDataType.IN.getNumber().equals(type)) ||
            (BalConst.VAL_OUT_QTY.equals(policy)&&BizDataType.OUT.getNumber().equals(type));
    }
}
