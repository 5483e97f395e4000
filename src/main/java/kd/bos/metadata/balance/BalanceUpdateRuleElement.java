/*
 * Holds the design-time settings of one balance update rule: its identity, source bill, balance
 * table, status flags, period settings, update and rollback text, field map and data filter
 * policies, and sort columns, exposed through annotated getters and setters. The constructor fills
 * in non-null defaults, so a new element is enabled and has empty collections. buildRuntimeRule
 * first runs check, copies its warnings and errors onto the supplied metadata as ErrorInfo
 * entries, and then builds a BalanceUpdateRule from a subset of the fields. check requires only a
 * non-blank source entity and balance table.
 */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CheckMessage;
import kd.bos.entity.botp.CheckMessageType;
import kd.bos.entity.botp.CheckPoint;
import kd.bos.entity.botp.CheckResult;
import kd.bos.metadata.balance.model.BalanceUpdateRule;
import kd.bos.metadata.balance.policy.BalanceDataFilterPolicy;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceSortCol;
import kd.bos.metadata.exception.ErrorInfo;

public class BalanceUpdateRuleElement {
    /**
     * A rule counts as normal, and so enabled at runtime, only when sysStatus is "0" and
     * custStatus is "1". These are also the constructor defaults.
     */
    private static final String SYSSTATUS_NORMAL = "0";
    private static final String CUSTSTATUS_NORMAL = "1";
    private static final String BOS_METADATA = "bos-metadata";
    /**
     * Unlike number, which is marked as the primary key, getId carries no property annotation.
     */
    private String id;
    private String number;
    private LocaleString name;
    private long oriVersion;
    private long extVersion;
    private String sourceEntityNumber;
    private String balanceTableNumber;
    private String sysStatus;
    private String custStatus;
    private String updateType;
    private String srcMainField;
    private String periodFilterType;
    private String bizDateField;
    private String periodField;
    private String yearField;
    private String monthField;
    /**
     * periodQtyType is the only field given a default at its declaration; the constructor does not
     * touch it, so it starts as "1".
     */
    private String periodQtyType = "1";
    private String update;
    private String rollback;
    private BalanceFieldMapPolicy fieldMapPolicy;
    private BalanceDataFilterPolicy dfPolicy;
    private List<BalanceSortCol> sortCols;

    /**
     * The property is exposed under the name sortEntryRows while the field is sortCols. The setter
     * keeps the list reference it is given, and passing null replaces the empty list set up by the
     * constructor.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = BalanceSortCol.class)
    public List<BalanceSortCol> getSortEntryRows() {
        return sortCols;
    }

    public void setSortEntryRows(List<BalanceSortCol> sortEntryRows) {
        this.sortCols = sortEntryRows;
    }

    /**
     * With these defaults isNormal is true, name is an empty LocaleString rather than null, and
     * both versions start at zero. The string fields other than the two statuses and periodQtyType
     * remain null.
     */
    public BalanceUpdateRuleElement() {
        fieldMapPolicy = new BalanceFieldMapPolicy();
        dfPolicy = new BalanceDataFilterPolicy();
        sortCols = new ArrayList<>();
        name = new LocaleString();
        oriVersion = 0L;
        extVersion = 0L;
        sysStatus = SYSSTATUS_NORMAL;
        custStatus = CUSTSTATUS_NORMAL;
    }

    @SimplePropertyAttribute
    public String getPeriodQtyType() {
        return periodQtyType;
    }

    public void setPeriodQtyType(String periodQtyType) {
        this.periodQtyType = periodQtyType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @SimplePropertyAttribute
    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    @SimplePropertyAttribute
    public long getOriVersion() {
        return oriVersion;
    }

    public void setOriVersion(long oriVersion) {
        this.oriVersion = oriVersion;
    }

    @SimplePropertyAttribute
    public long getExtVersion() {
        return extVersion;
    }

    public void setExtVersion(long extVersion) {
        this.extVersion = extVersion;
    }

    @SimplePropertyAttribute
    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    @SimplePropertyAttribute
    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    @SimplePropertyAttribute
    public String getPeriodFilterType() {
        return periodFilterType;
    }

    public void setPeriodFilterType(String periodFilterType) {
        this.periodFilterType = periodFilterType;
    }

    @SimplePropertyAttribute
    public String getBalanceTableNumber() {
        return balanceTableNumber;
    }

    public void setBalanceTableNumber(String balanceTableNumber) {
        this.balanceTableNumber = balanceTableNumber;
    }

    @ComplexPropertyAttribute
    public BalanceDataFilterPolicy getDfPolicy() {
        return dfPolicy;
    }

    public void setDfPolicy(BalanceDataFilterPolicy dfPolicy) {
        this.dfPolicy = dfPolicy;
    }

    @SimplePropertyAttribute
    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    @SimplePropertyAttribute
    public String getRollback() {
        return rollback;
    }

    public void setRollback(String rollback) {
        this.rollback = rollback;
    }

    @SimplePropertyAttribute
    public String getSrcMainField() {
        return srcMainField;
    }

    public void setSrcMainField(String srcMainField) {
        this.srcMainField = srcMainField;
    }

    @SimplePropertyAttribute
    public String getBizDateField() {
        return bizDateField;
    }

    public void setBizDateField(String bizDateField) {
        this.bizDateField = bizDateField;
    }

    @SimplePropertyAttribute
    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    @SimplePropertyAttribute
    public String getYearField() {
        return yearField;
    }

    public void setYearField(String yearField) {
        this.yearField = yearField;
    }

    @SimplePropertyAttribute
    public String getMonthField() {
        return monthField;
    }

    public void setMonthField(String monthField) {
        this.monthField = monthField;
    }

    @ComplexPropertyAttribute
    public BalanceFieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public void setFieldMapPolicy(BalanceFieldMapPolicy fieldMapPolicy) {
        this.fieldMapPolicy = fieldMapPolicy;
    }

    @SimplePropertyAttribute
    public String getSysStatus() {
        return sysStatus;
    }

    public void setSysStatus(String sysStatus) {
        this.sysStatus = sysStatus;
    }

    @SimplePropertyAttribute
    public String getCustStatus() {
        return custStatus;
    }

    public void setCustStatus(String custStatus) {
        this.custStatus = custStatus;
    }

    /**
     * Both statuses must match exactly. Because equals is called on the constants, a null status
     * simply gives false; for example, sysStatus "0" with custStatus "0" is not normal.
     */
    public boolean isNormal(){
        if (SYSSTATUS_NORMAL.equals(sysStatus) && CUSTSTATUS_NORMAL.equals(custStatus)){
            return true;
        }
        return false;
    }

    /**
     * A fresh CheckResult is used, so only this rule's messages are copied, and the null parent
     * makes this rule's checkpoint the root.
     */
    public BalanceUpdateRule buildRuntimeRule(BalanceUpdateRuleMetadata metadata){
        CheckResult checkResult = new CheckResult();
        check(null, checkResult);
        // Warnings become level 1 errors and errors become level 2; messages of any other type are
        // not copied.
        for (CheckMessage message : checkResult.getMessages()){
            if (message.getMsgType() == CheckMessageType.Warn){
                ErrorInfo errorInfo = new ErrorInfo(message.getMessage());
                errorInfo.setLevel(1);
                metadata.addError(errorInfo);
            } else if (message.getMsgType() == CheckMessageType.Error){
                ErrorInfo errorInfo = new ErrorInfo(message.getMessage());
                errorInfo.setLevel(2);
                metadata.addError(errorInfo);
            }
        }

        // Only number, name, table, source, the two versions and the enabled flag are copied. The
        // policies, period settings, update and rollback text, and sort columns do not reach the
        // runtime rule, and the rule is returned even when check reported errors, so callers must
        // read the metadata's errors.
        BalanceUpdateRule runtimeRule = new BalanceUpdateRule();
        runtimeRule.setNumber(getNumber());
        runtimeRule.setName(getName());
        runtimeRule.setBalanceTableNumber(getBalanceTableNumber());
        runtimeRule.setSourceEntityNumber(getSourceEntityNumber());
        runtimeRule.setOriVersion(getOriVersion());
        runtimeRule.setExtVersion(getExtVersion());
        runtimeRule.setEnable(isNormal());
        return runtimeRule;
    }

    /**
     * Messages are added to the caller's checkResult, and the return value is that object's
     * isPass, not a flag computed from these two tests alone.
     */
    public boolean check(CheckPoint parentPoint, CheckResult checkResult){
        // The localized fallback label is used only when name is null, which happens only after
        // setName(null) because the constructor sets a non-null name.
        String ruleName = getName() == null ? ResManager.loadKDString("反写规则", "BalanceUpdateRuleElement_0", BOS_METADATA) : getName().toString();
        CheckPoint checkPoint = new CheckPoint(parentPoint, ruleName);
        // isBlank treats null, empty and whitespace-only values as missing. The two tests run
        // independently, so both errors can be reported in one pass.
        if (StringUtils.isBlank(getSourceEntityNumber())){
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("来源单据不能为空", "BalanceUpdateRuleElement_1", BOS_METADATA));
        }
        if (StringUtils.isBlank(getBalanceTableNumber())){
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("余额表不能为空", "BalanceUpdateRuleElement_2", BOS_METADATA));
        }
        return checkResult.isPass();
    }
}
