/*
 * Gathers the string keys and coded values used by the balance update rule editing form. They
 * cover field, entry, panel and button identifiers, cache keys, and the stored codes for
 * development type, customer status, period policy, quantity type, match type and value source.
 */
package kd.bos.biz.balance.form.updaterule;

/**
 * Interface fields are implicitly public static final, so each value is a compile-time constant.
 */
public interface BalConst {

    // 规则缓存标识
    String CACHE_RULE = "update_rule_cache";

    // 规则主键
    String PARAM_RULE_ID = "ruleid";

    // 开发类型：原生
    String DEVTYPE_ORIGINAL = "0";

    // 开发类型：继承
    String DEVTYPE_INHERIT = "1";

    // 开发类型：扩展
    String DEVTYPE_EXT = "2";

    /**
     * Codes stored in the customer status field: "1" enabled, "2" disabled.
     */
    String CUST_STATUS_ENABLE = "1";
    String CUST_STATUS_DISABLE = "2";

    // 规则编辑表单标识
    String RULE_EDIT_FORM = "bal_balanceupdateruleedit";

    /**
     * Keys of the basic id, number and name fields.
     */
    String F_ID = "id";
    String F_NUMBER = "number";
    String F_NAME = "name";
    //源信息模型所属期初余额类型
    String F_BAL = "bal";
    //源信息模型所属单据
    String F_BILL = "bill";
    //更新策略
    String F_UpdatePolicy = "updatepolicy";
    //是否按维度匹配
    String EF_MatchType = "matchtype";
    //排序序号
    String EF_SortIndex = "sortindex";
    //系统状态
    String F_SysStatus = "sysstatus";
    //客户状态
    String F_CustStatus = "custstatus";

    // 期间计算策略
    String F_PERIOD_POLICY = "periodpolicy";
    // 期间按业务日期计算
    String VAL_PERIOD_BY_DATE = "1";
    // 期间与列计算
    String VAL_PERIOD_BY_COL = "2";
    // 指定年月计算
    String VAL_PERIOD_BY_YEAR_MONTH = "0";
    // 不填置零
    String VAL_PERIOD_SET_ZERO = "3";
    // 期间UseQTY策略
    String F_PERIOD_QTY_TYPE = "periodqtytype";
    // 期初
    String VAL_INIT_QTY = "1";
    // 收入
    String VAL_IN_QTY = "2";
    // 发出
    String VAL_OUT_QTY = "3";
    //单据体维度字段
    String F_BILL_MAIN_COL = "billmaincol";
    // 单据年度属性列
    String F_YEAR_FIELD = "yearfield";
    // 单据月属性列
    String F_MONTH_FIELD = "monthfield";
    // 业务日期字段
    String F_BIZDATE_FIELD = "bizdatefield";
    // 期间字段
    String F_PERIOD_FIELD = "periodfield";
    //启用插件
    String F_ENABLE = "enable";
    //更新动作插件
    String F_UPDATE = "update";
    //更新动作类型
    String F_UPDATE_TYPE = "updatetype";
    //回滚动作插件
    String F_ROLLBACK = "rollback";
    //拆分面板标识
    String Panel_Update = "updateaction";
    //维度行
    String E_DIM_ENTRY = "dimentry";
    //占用行
    String E_OCC_ENTRY = "occentry";

    //插件Tab页
    String Plugin_Entry = "pluginentry";
    /**
     * Fields of each plugin entry row, all prefixed "plugin_".
     */
    String Plugin_Enabled = "plugin_enabled";
    String Plugin_Type = "plugin_type";
    String Plugin_ClassName = "plugin_classname";
    String Plugin_PluginDesc = "plugin_desc";


    //业务规则Tab页
    String BR_Entry = "bizruleentry";
    /**
     * Fields of each business rule entry row, all prefixed "br_", with precondition, true and
     * false branches each paired with a description field.
     */
    String BR_Enabled = "br_enabled";
    String BR_Id = "br_id";
    String BR_Item = "br_bizruleitem";
    String BR_PreCondition = "br_precondition";
    String BR_PreConditionDesc = "br_preconditiondesc";
    String BR_TrueItem = "br_bizruletrueitem";
    String BR_TrueDesc = "br_bizruletruedesc";
    String BR_FalseItem = "br_bizrulefalseitem";
    String BR_FalseDesc = "br_bizrulefalsedesc";


    /**
     * Button keys for adding a plugin, adding a JS plugin and modifying a plugin.
     */
    String BTN_AddPlugin = "addplugin";
    String BTN_AddJSPlugin = "addjsplugin";
    String BTN_ModifyPlugin = "modifyplugin";

    //期初余额所在的类型
    String BALANCE_TYPE = "balancetype";

    //缓存pageCache用的key
    String CacheKey_Rule = "rule";
    //主单据Panel
    String Bar_Main = "bar_main";
    //插件页签Panel
    String Bar_Plugin = "bar_plugin";

    /**
     * Panel key alongside the main and plugin bars.
     */
    String Bar_FM = "bar_fm";
    //保存
    String BTN_Save = "btnsave";

    //基础数据标识
    String F_DEVTYPE = "devtype";
    /**
     * Base data fields for master id and ISV, plus the ISV label key.
     */
    String F_MASTERID = "masterid";
    String F_ISV = "isv";
    String LB_ISV = "lbisv";

    //自定义 过滤条件
    String F_DATA = "datafilter";
    //一键将匹配字段
    String FM_BTN_AutoMatchField = "btnautomatchfield";
    //排序行
    String AP_SORT_ENTRY = "sortentryap";

    /**
     * Sort entry key, paired with the AP_SORT_ENTRY control key above.
     */
    String E_SORT_ENTRY = "sortentry";

    /**
     * Per-row sort type and sort column fields of the sort entry.
     */
    String EF_SORT_TYPE = "sorttype";
    String EF_SORT_COL = "sortcol";

    // 按列匹配
    String VAL_TYPE_SRC_COL = "0";
    /**
     * Further value-type codes sharing the field that uses "0" for column matching: "1" formula,
     * "4" system default, "5" not matched.
     */
    String VAL_TYPE_SRC_FORMULA = "1";
    String VAL_TYPE_SYS_DEF = "4";
    String VAL_TYPE_NOT_MATCH = "5";

    // 匹配类型
    //全维匹配
    String MATCH_ALL = "0";
    //部分维度匹配
    String MATCH_PART = "1";

    // 维度
    String EF_DIM_BAL_COL = "dimbalcol";
    /**
     * Dimension entry row fields; every key begins with "dim".
     */
    String EF_DIM_COL_TYPE = "dimcoltype";
    String EF_DIM_VAL_TYPE = "dimvaltype";
    String EF_DIM_BILL_COL = "dimbillcol";

    // 占用
    String EF_OCC_BAL_COL = "occbalcol";
    /**
     * Occupancy entry row fields; every key begins with "occ", including the available quantity
     * column.
     */
    String EF_OCC_COL_TYPE = "occcoltype";
    String EF_OCC_VAL_TYPE = "occvaltype";
    String EF_OCC_BILL_COL = "occbillcol";
    String EF_OCC_AVB_QTY = "occavbqty";

    /**
     * Suffix strings kept together at the end of the constant set.
     */
    String SUFFIX_NAME = "name";
    String SUFFIX_FORMULA = "formula";
    String SUFFIX_TAG = "_tag";
}
