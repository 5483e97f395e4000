/*
 * Copies the edited rule form back into update rule metadata, reading the same form keys
 * RuleBindHandler writes. packageRule fills the header first and then the field mappings and sort
 * columns. Mappings and sort columns are cleared and rebuilt on every call. The filter condition
 * and the name locales are merged into what the rule already holds. Sort columns are kept only
 * when some dimension row is set to not-match.
 */
package kd.bos.biz.balance.form.updaterule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceDataFilterPolicy;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.balance.policy.BalanceSortCol;

import org.apache.commons.lang3.StringUtils;

class RulePackager {
    public static void packageRule(BalanceUpdateRuleMetadata ruleMeta, DynamicObject data) {
        packageBaseInfo(ruleMeta,data);
        packageEntrys(ruleMeta,data);
    }

    /**
     * A blank id marks a new rule: a global id is generated and set on both the metadata and its
     * rule element, so the two carry the same id.
     */
    private static void packageBaseInfo(BalanceUpdateRuleMetadata ruleMeta, DynamicObject data) {
        BalanceUpdateRuleElement rule = ruleMeta.getRuleElement();
        DynamicObject parentRule = data.getDynamicObject("masterid");
        if(parentRule!=null){
            ruleMeta.setMasterId(parentRule.getString("id"));
        }
        ruleMeta.setDevType(data.getString("devtype"));
        ruleMeta.setIsv(data.getString("isv"));
        String id = data.getString("id");
        if(StringUtils.isBlank(id)){
            id = String.valueOf(DB.genGlobalLongId());
        }
        ruleMeta.setId(id);
        rule.setId(id);
        String number = data.getString("number");
        ruleMeta.setNumber(number);
        rule.setNumber(number);
        // Name locales are put into the rule's existing name, so a locale the form lacks keeps its
        // old text.
        ILocaleString name = data.getLocaleString("name");
        for(Map.Entry<String, String> nameItem:name.entrySet()){
            rule.getName().put(nameItem.getKey(),nameItem.getValue());
        }
        rule.setBalanceTableNumber(data.getDynamicObject("bal").getString("id"));
        rule.setSourceEntityNumber(data.getDynamicObject("bill").getString("id"));
        rule.setUpdate(data.getString("update"));
        rule.setRollback(data.getString("rollback"));
        rule.setUpdateType(data.getString("updatetype"));
        rule.setPeriodFilterType(data.getString("periodpolicy"));
        rule.setSrcMainField(data.getString("billmaincol"));
        rule.setBizDateField(data.getString("bizdatefield"));
        rule.setPeriodField(data.getString("periodfield"));
        rule.setMonthField(data.getString("monthfield"));
        rule.setYearField(data.getString("yearfield"));
        rule.setPeriodQtyType(data.getString("periodqtytype"));
        // The filter is replaced only when the form holds condition JSON; a blank value leaves the
        // rule's current condition in place.
        String fsJson = data.getString("datafilterformula_tag");
        if(StringUtils.isNotBlank(fsJson))
        {
            BalanceCondition bc = SerializationUtils.fromJsonString(fsJson, BalanceCondition.class);
            BalanceDataFilterPolicy policy = rule.getDfPolicy();
            policy.setBalanceCondition(bc);
        }
        rule.setCustStatus(data.getBoolean("enable")?BalConst.CUST_STATUS_ENABLE:BalConst.CUST_STATUS_DISABLE);
    }

    /**
     * Rebuilds the field mappings from the dimension grid and then the occurrence grid, skipping
     * rows whose balance column is blank. partMatch records whether any dimension row uses
     * VAL_TYPE_NOT_MATCH, the same test RuleBindHandler uses to set updatepolicy.
     */
    private static void packageEntrys(BalanceUpdateRuleMetadata ruleMeta, DynamicObject data) {
        BalanceUpdateRuleElement rule = ruleMeta.getRuleElement();
        BalanceFieldMapPolicy policy = rule.getFieldMapPolicy();
        List<BalanceFieldMapItem> items = policy.getBalanceFieldMapItems();
        items.clear();
        DynamicObjectCollection rows = data.getDynamicObjectCollection("dimentry");
        BalanceFieldMapItem item = null;
        String balCol;
        boolean partMatch = false;
        for(DynamicObject row:rows){
            item = new BalanceFieldMapItem();
            balCol = row.getString("dimbalcol");
            if(StringUtils.isBlank(balCol)) continue;
            item.setTargetField(balCol);
            item.setSourceField(row.getString("dimbillcol"));
            item.setValType(row.getString("dimvaltype"));
            if(BalConst.VAL_TYPE_NOT_MATCH.equals(item.getValType())){
                partMatch = true;
            }
            items.add(item);
        }
        rows = data.getDynamicObjectCollection("occentry");
        for(DynamicObject row:rows){
            item = new BalanceFieldMapItem();
            balCol = row.getString("occbalcol");
            if(StringUtils.isBlank(balCol)) continue;
            item.setTargetField(balCol);
            item.setSourceField(row.getString("occbillcol"));
            item.setValType(row.getString("occvaltype"));
            // The formula JSON that RuleBindHandler stored is parsed back; a blank value leaves
            // the new item without a formula.
            String formulaJson = row.getString("occavbqtyformula");
            if(StringUtils.isNotBlank(formulaJson))
            {
                BalanceFormula occAvbQtyFormula = SerializationUtils.fromJsonString(formulaJson, BalanceFormula.class);
                item.setOccAvbQtyFormula(occAvbQtyFormula);
            }
            items.add(item);
        }
        // Sort columns are rebuilt from the form too, and saved only under partial matching.
        // Otherwise the form's sort rows are ignored and the rule keeps none.
        rule.getSortEntryRows().clear();
        if(partMatch) {
            // Sort rows are copied in form order, and their columns are not checked for blanks the
            // way mapping rows are.
            List<BalanceSortCol> sortCols = rule.getSortEntryRows();
            BalanceSortCol sortCol = null;
            rows = data.getDynamicObjectCollection("sortentry");
            for (DynamicObject row : rows) {
                sortCol = new BalanceSortCol();
                sortCol.setCol(row.getString("sortcol"));
                sortCol.setSortType(row.getString("sorttype"));
                sortCols.add(sortCol);
            }
        }
    }
}
