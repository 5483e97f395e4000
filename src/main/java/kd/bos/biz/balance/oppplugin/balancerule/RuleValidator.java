/*
 * Checks balance-rule entities. validate passes each entity to checkOneData, which returns the
 * first error text or null, and any text becomes that entity's error message. checkOneData first
 * requires the entity's isv to equal the current ISV's id, then checks the dimension rows and then
 * the update-data rows. For a rule whose balance table type is "period", it also hands off to
 * checkPeriodTB for the period-policy fields. Because every check returns at once, an entity gets
 * at most one message per run.
 */
package kd.bos.biz.balance.oppplugin.balancerule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.biz.balance.form.updaterule.BalConst;
import kd.bos.isv.ISVService;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额规则校验器
 */
public class RuleValidator extends AbstractValidator {

    /**
     * Entities are checked independently, so one failing entity does not stop the others from
     * being checked.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataExts = getDataEntities();
        for (ExtendedDataEntity dataExt : dataExts) {
            String msg = checkOneData(dataExt.getDataEntity());
            if (msg != null) {
                addErrorMessage(dataExt, msg);
            }
        }
    }


    /**
     * Returns a localized message for the first rule broken, or null once the entity passes every
     * check.
     */
    private String checkOneData(DynamicObject data) {
        // 仅开发商，允许修改元数据
        if (!ISVService.getISVInfo().getId().equals(data.getString("isv"))) {
            return ResManager.loadKDString("开发商不同，不能修改元数据", "RuleValidator_0", "bos-biz-balance");
        }
        // In the dimension rows, a row whose value type is VAL_TYPE_SRC_COL must name a
        // source-bill field, and the error quotes that row's balance column name.
        DynamicObjectCollection rows = data.getDynamicObjectCollection("dimentry");
        String type = null;
        String billCol = null;
        for (DynamicObject row : rows) {
            type = row.getString("dimvaltype");
            billCol = row.getString("dimbillcol");
            /**
             * 如果“值设置方式”是“源单字段值”，则“来源单字段”不能为空
             */
            if (BalConst.VAL_TYPE_SRC_COL.equals(type) && StringUtils.isBlank(billCol)) {
                String balCol = row.getString("dimbalcolname");
                return ResManager.loadResFormat("字段“%1”对应的“来源单字段”不能为空", "RuleValidator_1",
                        "bos-biz-balance", balCol);
            }
        }
        // The update-data rows get the same source-field check, and at least one of them must
        // update something.
        rows = data.getDynamicObjectCollection("occentry");
        int size = rows.size();// 列表字段个数
        if (size == 0) {
            return ResManager.loadKDString("“更新数据配置”中至少需要配置一个数据字段", "RuleValidator_2", "bos-biz-balance");
        }
        for (DynamicObject row : rows) {
            type = row.getString("occvaltype");
            billCol = row.getString("occbillcol");
            /**
             * 如果“值设置方式”是“源单字段值”，则“来源单字段”不能为空
             */
            if (BalConst.VAL_TYPE_SRC_COL.equals(type) && StringUtils.isBlank(billCol)) {
                String balCol = row.getString("occbalcolname");
                return ResManager.loadResFormat("字段“%1”对应的“来源单字段”不能为空", "RuleValidator_3",
                        "bos-biz-balance", balCol);
            }
            // Rows set to VAL_TYPE_NOT_MATCH are subtracted from size, so size ends as the count
            // of rows that update a value.
            if (BalConst.VAL_TYPE_NOT_MATCH.equals(type)) {
                size--;
            }
        }
        // For example, three rows with two of them VAL_TYPE_NOT_MATCH leave size at 1 and pass; if
        // all three are, size reaches 0 and this error is returned.
        if (size == 0) {
            return ResManager.loadKDString("“更新数据配置”中“更新方式”不能都设置为“不更新”", "RuleValidator_4", "bos-biz-balance");
        }
        // Only balance tables of type "period" need the period-policy checks; for other types the
        // entity passes here.
        String balType = data.getDynamicObject("bal").getString("balancetype");//余额表类型
        if ("period".equals(balType)) {
            String msg = checkPeriodTB(data);
            if (msg != null) {
                return msg;
            }
        }
        return null;
    }


    /**
     * Checks that a period policy is set and that the fields this policy reads are filled in. An
     * unrecognized policy value is itself an error and is quoted in the message.
     */
    private String checkPeriodTB(DynamicObject data) {
        String periodPolicyType = data.getString("periodpolicy");//取值: 0-按源单期间年月字段,1-按源单日期字段,2-按源单期间字段,3-统一记为0期
        /**
         * 期间计算策略为不允许为空
         */
        if (StringUtils.isBlank(periodPolicyType)) {
            return ResManager.loadKDString("期间余额规则“期间计算策略”不能为空", "RuleValidator_13", "bos-biz-balance");
        }
        /**
         * 当“期间计算策略”为“按源单期间字段计算”时，“期间字段”不能为空
         */
        // 当“期间计算策略”为“按源单期间字段计算”时，“年字段”不能为空
        // 当“期间计算策略”为“按源单期间字段计算”时，“月字段”不能为空
        if (BalConst.VAL_PERIOD_BY_COL.equals(periodPolicyType)) {
            // The by-column policy needs the period, year and month fields, checked in that order
            // so the first blank one is reported.
            if (StringUtils.isBlank(data.getString("periodfield"))) {
                return ResManager.loadKDString("“期间计算策略”为按源单期间字段计算时，“期间字段”不能为空", "RuleValidator_6",
                        "bos-biz-balance");
            }
            if (StringUtils.isBlank(data.getString("yearfield"))) {
                return ResManager.loadKDString("“期间计算策略”为按源单期间字段计算时，“年字段”不能为空", "RuleValidator_7",
                        "bos-biz-balance");
            }
            if (StringUtils.isBlank(data.getString("monthfield"))) {
                return ResManager.loadKDString("“期间计算策略”为按源单期间字段计算时，“月字段”不能为空", "RuleValidator_8",
                        "bos-biz-balance");
            }
        }
        /**
         * 当“期间计算策略”为“按源单日期字段计算”时，“日期字段”不能为空
         */
        else if (BalConst.VAL_PERIOD_BY_DATE.equals(periodPolicyType)) {
            if (StringUtils.isBlank(data.getString("bizdatefield"))) {
                return ResManager.loadKDString("“期间计算策略”为按源单日期字段计算时，“日期字段”不能为空", "RuleValidator_9",
                        "bos-biz-balance");
            }
        }
        /**
         * 当“期间计算策略”为“按源单期间年月字段计算”时，“年字段”不能为空、“月字段”不能为空
         */
        else if (BalConst.VAL_PERIOD_BY_YEAR_MONTH.equals(periodPolicyType)) {
            if (StringUtils.isBlank(data.getString("yearfield"))) {
                return ResManager.loadKDString("“期间计算策略”为按源单期间年月字段计算时，“年字段”不能为空", "RuleValidator_10",
                        "bos-biz-balance");
            }
            if (StringUtils.isBlank(data.getString("monthfield"))) {
                return ResManager.loadKDString("“期间计算策略”为按源单期间年月字段计算时，“月字段”不能为空", "RuleValidator_11",
                        "bos-biz-balance");
            }
        }
        else if (BalConst.VAL_PERIOD_SET_ZERO.equals(periodPolicyType)) {
            // With the policy that records everything in period 0, periodqtytype must equal
            // VAL_INIT_QTY.
            String qtyType = data.getString("periodqtytype");
            if (!BalConst.VAL_INIT_QTY.equals(qtyType)) {
                return ResManager.loadKDString("“期间计算策略”为统一记为0期时，“更新类别”只能选更新期初", "RuleValidator_12",
                "bos-biz-balance");
            }
        }
        else {
            // Any value matching none of the four policy constants ends here.
            return ResManager.loadResFormat("期间余额规则“期间计算策略”=%1不合法", "RuleValidator_5", "bos-biz-balance",
                    periodPolicyType);
        }
        return null;
    }

}
