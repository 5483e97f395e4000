/*
 * Edits a balance update rule in a form plugin. When new data is created, it loads the rule
 * metadata named by the "ruleid" custom parameter, or builds a blank rule stamped with the current
 * ISV id; it then binds that rule into the view and caches it as JSON in the page cache. Clicks on
 * picker controls build a property tree of the source bill or the balance entity and open a modal
 * field, formula or condition form. closedCallBack routes each returned value by action id back
 * into the model as a key field plus its "name" display field. propertyChanged keeps dependent
 * fields consistent. After a successful save, the cached metadata is read back, repackaged from
 * the form data and written, so the caching in afterCreateNewData must come first.
 */
package kd.bos.biz.balance.form.updaterule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.biz.balance.util.FormUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleTemplate;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * Each picker is clicked through its "...name" control (for example "dimbillcolname"), but its
 * selection form returns under the action id without "name" ("dimbillcol"). closedCallBack
 * switches on those shorter ids.
 */
public class BalanceUpdateRuleEdit extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These keys must match the cases in click; a control left out of this list never reaches
		// click.
		addClickListeners(new String[] { "datafilter", "billmaincolname", "bizdatefieldname", "yearfieldname",
				"monthfieldname", "periodfieldname", "dimbillcolname", "occbillcolname", "sortcolname", "occavbqty" });
		// Registers the bal F7 field, which pairs with beforeF7Select; that method acts only on
		// the property named "bal".
		FormUtil.addF7Listener(this, "bal");
	}

	/**
	 * A non-blank "ruleid" parameter means an existing rule is being edited; a blank or absent one
	 * means a new rule is being created.
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		/* 加载规则 */
		String ruleId = (String) this.getView().getFormShowParameter().getCustomParam("ruleid");
		BalanceUpdateRuleMetadata ruleMetadata = null;

		if (StringUtils.isNotBlank(ruleId)) {
			BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
			ruleMetadata = reader.loadMeta(ruleId, false);
		} else {
			BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
			ruleMetadata = template.CreateBlankRule();
			// 新建时，自动设置isv信息
			ruleMetadata.setIsv(ISVService.getISVInfo().getId());
		}

		RuleBindHandler.init(this.getView(), ruleMetadata);
		/* 缓存 */
		cacheRuleMetaData(ruleMetadata);
	}

	/**
	 * 缓存余额更新规则metadata，保存时用于更新数据
	 * 
	 * @param ruleMetadata
	 */
	private void cacheRuleMetaData(BalanceUpdateRuleMetadata ruleMetadata) {
		// The rule is stored as a JSON string under "update_rule_cache", the same key that
		// getCachedRuleMetaData reads.
		BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
		String json = template.serializeToJSONString(ruleMetadata, null);
		getPageCache().put("update_rule_cache", json);
	}

	/**
	 * Returns null when nothing is cached under "update_rule_cache"; in this class, only
	 * afterCreateNewData puts a value there.
	 */
	private BalanceUpdateRuleMetadata getCachedRuleMetaData() {
		String json = getPageCache().get("update_rule_cache");
		if (StringUtils.isBlank(json)) {
			return null;
		}
		BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
		return (BalanceUpdateRuleMetadata) template.deserializeFromJSONString(json, null);
	}

	private boolean isSameIsv() {
		// Compares the current ISV id against the model value, so a null "isv" in the model gives
		// false, which locks the form in afterBindData.
		return ISVService.getISVInfo().getId().equals((String) getModel().getValue("isv"));
	}

	/**
	 * 设置ISV权限，修改基础信息
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		boolean notSameIsv = !isSameIsv();
		this.getView().setVisible(notSameIsv, "lbisv");

		// For a rule owned by another ISV, any queued setFormStatus client action is removed
		// before the VIEW status is added. This puts the form into view status, while the "lbisv"
		// label shown above explains why.
		if (notSameIsv) {
			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);

			clientViewProxy.removeAction("setFormStatus");
			clientViewProxy.addAction("setFormStatus", BillOperationStatus.VIEW.getValue());
		}

		String ruleId = (String) this.getView().getFormShowParameter().getCustomParam("ruleid");

		// The bal, bill and updatetype fields can be edited only while creating a rule; once a
		// ruleid exists they are locked, because changing them would invalidate the field
		// selections already made.
		getView().setEnable(StringUtils.isBlank(ruleId), "bal", "bill", "updatetype");
	}

	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		// Keys not listed in the switch fall through with no effect.
		switch (key) {
		case "datafilter":
			clickDataFilter(evt);
			break;
		case "dimbillcolname":
			clickDimBillCol();
			break;
		case "occbillcolname":
			clickOccBillCol();
			break;
		case "occavbqty":
			clickOccAvbQty();
			break;
		case "sortcolname":
			clickSortCol();
			break;
		case "bizdatefieldname":
			clickBizDate();
			break;
		case "billmaincolname":
			clickMainCol();
			break;
		case "yearfieldname":
			clickYear();
			break;
		case "monthfieldname":
			clickMonth();
			break;
		case "periodfieldname":
			clickPeriod();
			break;
		}
	}

	private void clickPeriod() {
		/* 源单期间字段类型为基础资料 */
		MainEntityType billEntity = RuleUtil.getMainEntityType(getModel(), "bill");
		// The period field picker offers only base-data properties of the source bill.
		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.addMatchedClassTypes(new Class[] { BasedataProp.class });
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "periodfield");
	}

	private void clickMonth() {
		/* 源单年月字段类型为整型，根据选中的 periodpolicy 设置 */
		MainEntityType billEntity = getMainEntityType4YearMonth();
		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.addMatchedClassTypes(new Class[] { IntegerProp.class });
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "monthfield");
	}

	/**
	 * Chooses the entity whose integer fields supply the year and month. Under the by-column
	 * period policy it is the period entity type; under the year-month policy it is the source
	 * bill. Any other policy, including none, throws a KDBizException shown to the user, so the
	 * year and month pickers open only after a suitable policy is chosen.
	 */
	private MainEntityType getMainEntityType4YearMonth() {
		DynamicObject data = getModel().getDataEntity();
		String policy = data.getString("periodpolicy");
		if (BalConst.VAL_PERIOD_BY_COL.equals(policy)) {
			return RuleUtil.getPeriodEntityType(getModel());
		} else if (BalConst.VAL_PERIOD_BY_YEAR_MONTH.equals(policy)) {
			return RuleUtil.getMainEntityType(getModel(), "bill");
		} else {
			throw new KDBizException(ResManager.loadKDString("“期间计算策略”需选中“按源单期间年月字段计算”或“按源单期间字段计算”",
					"BalanceUpdateRuleEdit_0", "bos-biz-balance")); // “期间计算策略”需选中“按源单期间年月字段计算”或“按源单期间字段计算”
		}
	}

	private void clickYear() {
		/* 源单年月字段类型为整型，根据选中的 periodpolicy 设置 */
		MainEntityType billEntity = getMainEntityType4YearMonth();
		// Builds the same integer-field tree as clickMonth; only the callback id "yearfield"
		// differs.
		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.addMatchedClassTypes(new Class[] { IntegerProp.class });
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "yearfield");
	}

	/**
	 * 选择单据主组织字段
	 */
	private void clickMainCol() {
		MainEntityType billEntity = RuleUtil.getMainEntityType(getModel(), "bill");
		PropTreeBuildOption ops = new PropTreeBuildOption();
		// Only organisation properties of the source bill are offered as the bill's main
		// organisation column.
		ops.addMatchedClassTypes(new Class[] { OrgProp.class });
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "billmaincol");
	}

	/**
	 * 点击增量更新的业务日期
	 */
	private void clickBizDate() {
		MainEntityType billEntity = RuleUtil.getMainEntityType(getModel(), "bill");
		PropTreeBuildOption ops = new PropTreeBuildOption();
		// Only date-time properties of the source bill are offered as the business date.
		ops.addMatchedClassTypes(new Class[] { DateTimeProp.class });
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "bizdatefield");
	}

	/**
	 * 增量更新，点击“消耗可用量”
	 */
	private void clickOccAvbQty() {
		IDataModel model = getModel();
		// Works on whichever occentry row is current; callBack4OccAvbQty later writes back to the
		// row that is current when the dialog closes.
		int rowIndex = model.getEntryCurrentRowIndex("occentry");

		String updatePolicy = (String) model.getValue("updatepolicy");
		// The available-quantity formula is not edited when the update policy is MATCH_ALL or when
		// the row's column type is COVER; the click then does nothing.
		if (BalConst.MATCH_ALL.equals(updatePolicy)) {
			return;
		}

		String colType = (String) model.getValue("occcoltype", rowIndex);
		if (BizDataType.COVER.getNumber().equals(colType)) {
			return;
		}

		String avbQtyColFormula = (String) model.getValue("occavbqtyformula", rowIndex);
		String balField = (String) this.getModel().getValue("occbalcol", rowIndex);

		/* 消耗可用 的节点范围，为余额表，并根据余额表选中字段动态构建 */
		MainEntityType balEntity = RuleUtil.getMainEntityType(this.getModel(), "bal");
		IDataEntityProperty balPro = balEntity.findProperty(balField);
		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.setIncludePKField(true);
		// Restricts the balance-entity tree to properties matching the row's occbalcol, plus the
		// primary key, so the formula can reference only compatible balance fields.
		ops.setMatchedProperty(balPro);
		TreeNode balTree = FormTreeBuilder.buildDynamicPropertyTree(balEntity, ops);
		// The stored formula JSON is passed back in so the formula editor reopens with the current
		// expression.
		showFormulaForm(avbQtyColFormula, SerializationUtils.toJsonString(balTree), "occavbqty");
	}

	/**
	 * 增量更新，点击“消耗源单字段”
	 */
	private void clickOccBillCol() {
		IDataModel model = getModel();
		int rowIndex = model.getEntryCurrentRowIndex("occentry");

		/* 当“消耗值来源”非“源单”时，不需要设置 */
		String valType = (String) model.getValue("occvaltype", rowIndex);
		// The source column is chosen only when the value source is the source bill column; for
		// any other value type the click is ignored.
		if (!BalConst.VAL_TYPE_SRC_COL.equals(valType)) {
			return;
		}

		MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");

		MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");
		String balField = (String) this.getModel().getValue("occbalcol", rowIndex);

		// getColMatchTreeOp throws if occbalcol does not exist on the balance entity, so a bad
		// balance metadata stops the picker before any form opens.
		PropTreeBuildOption ops = getColMatchTreeOp(balEntity, balField);
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "occbillcol");
	}

	/**
	 * 点击选择维度的源单字段
	 */
	private void clickDimBillCol() {
		IDataModel model = getModel();
		int rowIndex = model.getEntryCurrentRowIndex("dimentry");

		/* 当“刷新值来源”非“源单”时，不需要设置 */
		String valType = (String) model.getValue("dimvaltype", rowIndex);
		// Same rule as clickOccBillCol, applied to the dimension entry and its dimbalcol.
		if (!BalConst.VAL_TYPE_SRC_COL.equals(valType)) {
			return;
		}

		MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");

		MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");
		String balField = (String) this.getModel().getValue("dimbalcol", rowIndex);

		PropTreeBuildOption ops = getColMatchTreeOp(balEntity, balField);
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
		showSelectFieldForm(srcBillNode, "dimbillcol");
	}

	/**
	 * 点击选择排序字段
	 */
	private void clickSortCol() {
		// Sort candidates come only from getSortCols; with none, the user gets a tip and no form
		// opens.
		Set<String> sortCols = getSortCols();

		if (sortCols.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("没有可排序字段", "BalanceUpdateRuleEdit_1",
					"bos-biz-balance")); // 没有可排序字段
			return;
		}

		IDataModel model = this.getModel();

		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.setIncludePKField(true);
		ops.setOnlyPhysicsField(true);

		MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");

		TreeNode balTree = FormTreeBuilder.buildDynamicPropertyTree(balEntity, ops);

		// Example: if a dimension row marked NOT_MATCH uses "qty" and an occentry row uses
		// "amount", the set is {qty, amount}. Only billhead children with those ids survive, and
		// child nodes of any other entity are dropped.
		List<TreeNode> cls = balTree.getChildren();
		List<TreeNode> newCls = new ArrayList<>(16);
		for (TreeNode cl : cls) {
			if ("billhead".equals(cl.getId())) {
				List<TreeNode> subCls = cl.getChildren();

				for (TreeNode subCl : subCls) {
					if (sortCols.contains(subCl.getId())) {
						newCls.add(subCl);
					}
				}
			}
		}

		// The kept header fields become the root's direct children, so the selection form lists
		// them flat instead of under a billhead node.
		balTree.setChildren(newCls);

		showSelectFieldForm(balTree, "sortcol");

	}

	/**
	 * Collects the balance fields that may be sorted: the dimbalcol of each dimension row whose
	 * value type is NOT_MATCH, plus the occbalcol of every occentry row. The HashSet merges
	 * duplicates that appear in both entries.
	 */
	private Set<String> getSortCols() {
		Set<String> cols = new HashSet<>(8);

		DynamicObject data = this.getModel().getDataEntity(true);
		DynamicObjectCollection rows = data.getDynamicObjectCollection("dimentry");

		for (DynamicObject row : rows) {
			if (BalConst.VAL_TYPE_NOT_MATCH.equals(row.getString("dimvaltype"))) {
				cols.add(row.getString("dimbalcol"));
			}
		}

		rows = data.getDynamicObjectCollection("occentry");
		for (DynamicObject row : rows) {
			cols.add(row.getString("occbalcol"));
		}

		return cols;
	}

	/**
	 * 点击设置“数据过滤”，需显示条件编辑器
	 */
	private void clickDataFilter(EventObject evt) {
		DynamicObject data = getModel().getDataEntity();
		MainEntityType srcType = RuleUtil.getMainEntityType(getModel(), "bill");
		/* 获取条件公式字段值 */
		/* 动态构建源单节点树 */
		String conditionJson = data.getString("datafilterformula_tag");
		// A null build option builds the unfiltered property tree of the source bill, so the
		// condition editor can use any bill field.
		TreeNode tree = FormTreeBuilder.buildDynamicPropertyTree(srcType, null);
		String jsonTree = SerializationUtils.toJsonString(tree);

		// The stored condition JSON from "datafilterformula_tag" reopens the previous filter, and
		// the bill's name is sent as the entity number; showConditionForm opens nothing if that
		// name is blank.
		showConditionForm(conditionJson, srcType.getName(), jsonTree, "datafilter");
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		// A null return value means there is nothing to apply, so no field changes.
		if (returnData == null) {
			return;
		}
		String actionId = e.getActionId();
		switch (actionId) {
		case "datafilter":
			receiveDataFilter((String) returnData);
			break;
		case "dimbillcol":
			callBack4DimBillCol((String) returnData);
			break;
		case "occbillcol":
			callBack4OCCBillCol((String) returnData);
			break;
		case "sortcol":
			callBack4SortCol((String) returnData);
			break;
		case "occavbqty":
			callBack4OccAvbQty((String) returnData);
			break;
		case "billmaincol":
			callBack4MainCol((String) returnData);
			break;
		case "periodfield":
			callBack4Period((String) returnData);
			break;
		case "bizdatefield":
			callBack4BizDate((String) returnData);
			break;
		case "monthfield":
			callBack4Month((String) returnData);
			break;
		case "yearfield":
			callBack4Year((String) returnData);
			break;

		}
	}

	private void callBack4Period(String returnData) {
		setFieldValue(returnData, "periodfield");
	}

	/**
	 * The year field's display name must be resolved against the same entity the tree was built
	 * from: the period entity under the by-column policy, otherwise the source bill.
	 */
	private void callBack4Year(String returnData) {
		/* 需要根据策略确定单据头或 期间实体类型 */
		DynamicObject data = getModel().getDataEntity();
		String policy = data.getString("periodpolicy");
		if (BalConst.VAL_PERIOD_BY_COL.equals(policy)) {
			setFieldValue(returnData, "yearfield", RuleUtil.getPeriodEntityType(getModel()));
		} else {
			setFieldValue(returnData, "yearfield");
		}
	}

	/**
	 * Writes the selected field key and its readable full name into key + "name", e.g. "yearfield"
	 * and "yearfieldname". Setting the name fires propertyChanged; setNull4Col then sees a
	 * non-blank name and keeps the key. A blank selection changes nothing.
	 */
	private void setFieldValue(String returnData, String key, MainEntityType entity) {
		if (StringUtils.isBlank(returnData)) {
			return;
		}

		IDataModel model = getModel();
		model.setValue(key, returnData);
		model.setValue(key + "name", RuleUtil.getColFullName(entity, returnData));
	}

	/**
	 * Without an explicit entity, the display name is resolved against the source bill.
	 */
	private void setFieldValue(String returnData, String key) {
		if (StringUtils.isBlank(returnData)) {
			return;
		}
		setFieldValue(returnData, key, RuleUtil.getMainEntityType(getModel(), "bill"));
	}

	private void callBack4Month(String returnData) {
		/* 需要根据策略确定单据头或 期间实体类型 */
		DynamicObject data = getModel().getDataEntity();
		String policy = data.getString("periodpolicy");
		if (BalConst.VAL_PERIOD_BY_COL.equals(policy)) {
			setFieldValue(returnData, "monthfield", RuleUtil.getPeriodEntityType(getModel()));
		} else {
			setFieldValue(returnData, "monthfield");
		}
	}

	private void callBack4BizDate(String returnData) {
		setFieldValue(returnData, "bizdatefield");
	}

	private void callBack4MainCol(String returnData) {
		setFieldValue(returnData, "billmaincol");
	}

	/**
	 * The readable description from BalanceFormula goes into "occavbqty" for display. The raw JSON
	 * is kept in "occavbqtyformula" so clickOccAvbQty can reopen it.
	 */
	private void callBack4OccAvbQty(String formulaJson) {
		if (StringUtils.isBlank(formulaJson)) {
			return;
		}

		BalanceFormula formula = SerializationUtils.fromJsonString(formulaJson, BalanceFormula.class);
		int row = getModel().getEntryCurrentRowIndex("occentry");
		String exprDesc = formula.getExprDesc();

		getModel().setValue("occavbqty", exprDesc, row);
		getModel().setValue("occavbqtyformula", formulaJson, row);
	}

	private void callBack4SortCol(String field) {
		if (StringUtils.isBlank(field)) {
			return;
		}

		// A field already present in any sort row, including the current one, is rejected with a
		// tip instead of being listed twice.
		if (alreadyExist(field)) {
			getView().showTipNotification(ResManager.loadKDString("已在排序列表中", "BalanceUpdateRuleEdit_2",
					"bos-biz-balance")); // 已在排序列表中
			return;
		}

		IDataModel model = getModel();

		MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");
		int row = model.getEntryCurrentRowIndex("sortentry");

		model.setValue("sortcol", field, row);
		model.setValue("sortcolname", RuleUtil.getColFullName(balEntity, field), row);
	}

	private boolean alreadyExist(String field) {
		IDataModel model = getModel();
		int count = model.getEntryRowCount("sortentry");

		// A linear scan over all sortentry rows, comparing exact field strings.
		for (int i = 0; i < count; i++) {
			String sortCol = (String) model.getValue("sortcol", i);
			if (field.equals(sortCol)) {
				return true;
			}
		}

		return false;
	}

	private void callBack4DimBillCol(String field) {
		if (StringUtils.isBlank(field)) {
			return;
		}

		IDataModel model = getModel();

		MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
		int row = model.getEntryCurrentRowIndex("dimentry");

		// The key and its display name are written into the current dimension row only.
		model.setValue("dimbillcol", field, row);
		model.setValue("dimbillcolname", RuleUtil.getColFullName(billEntity, field), row);
	}

	private void callBack4OCCBillCol(String field) {
		if (StringUtils.isBlank(field)) {
			return;
		}

		IDataModel model = getModel();

		MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
		int row = model.getEntryCurrentRowIndex("occentry");

		// Like callBack4DimBillCol, but for the current occentry row.
		model.setValue("occbillcol", field, row);
		model.setValue("occbillcolname", RuleUtil.getColFullName(billEntity, field), row);

	}

	private void receiveDataFilter(String conditionJson) {
		// A blank result leaves the stored filter untouched.
		if (StringUtils.isNotBlank(conditionJson)) {
			/*
			 * 如果“数据过滤”设置了“高级”过滤条件，则提示不支持
			 */
			BalanceCondition condition = SerializationUtils.fromJsonString(conditionJson,
					BalanceCondition.class);

			String expression = condition.getExpression();
			// A condition carrying a non-blank advanced expression is refused with a tip and not
			// stored, so only simple conditions reach "datafilter" and "datafilterformula_tag".
			if (StringUtils.isNoneBlank(expression)) {
				getView().showTipNotification(
						ResManager.loadKDString("“高级”过滤条件暂不支持，请关注后续版本",
								"BalanceUpdateRuleEdit_3", "bos-biz-balance")); // “高级”过滤条件暂不支持，请关注后续版本
				return;
			}

			// The readable description is stored for display, and the JSON is kept for reopening
			// the editor.
			getModel().setValue("datafilter", condition.getExprDesc());
			getModel().setValue("datafilterformula_tag", conditionJson);
		}
	}

	/**
	 * Opens the "botp_formula" form modally with the formula JSON, the field tree JSON and an
	 * empty function-type list; sourceCtrlKey becomes the close-callback action id.
	 */
	private void showFormulaForm(String formulaJson, String fieldNodes, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_formula");

		showParameter.getCustomParams().put("formula", formulaJson);
		showParameter.getCustomParams().put("treenodes", fieldNodes);

		String funcsXML = "";
		showParameter.getCustomParams().put("functiontypes", funcsXML);

		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		getView().showForm(showParameter);
	}

	/**
	 * Builds a tree option that keeps the primary key and the properties matching the given
	 * balance field. If the balance entity has no such property, it throws a KDBizException that
	 * names the field.
	 */
	private PropTreeBuildOption getColMatchTreeOp(MainEntityType balEntity, String balField) {
		IDataEntityProperty balPro = balEntity.findProperty(balField);
		if (balPro == null) {
			throw new KDBizException(ResManager.loadResFormat("余额表中不存在属性【%1】,请检查元数据是否设计正确",
					"BalanceUpdateRuleEdit_4", "bos-biz-balance", balField)); // 余额表中不存在属性【%1】,请检查元数据是否设计正确
		}
		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.setIncludePKField(true);
		ops.setMatchedProperty(balPro);
		return ops;
	}

	/**
	 * The tree is serialised into the "treenodes" parameter, and the modal "botp_selectfield" form
	 * returns its choice through closedCallBack under sourceCtrlKey.
	 */
	private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_selectfield");

		String nodesJson = SerializationUtils.toJsonString(srcBillNode);
		showParameter.getCustomParams().put("treenodes", nodesJson);

		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		switch (name) {
		case "bal":
			addBalanceTBFilter(evt);
			break;
		}
	}

	/**
	 * Adds a filter so the balance-table F7 list shows only entries whose "istemplate" is "0".
	 */
	private void addBalanceTBFilter(BeforeF7SelectEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

		ListFilterParameter fs = listShowParameter.getListFilterParameter();
		QFilter f = new QFilter("istemplate", "=", "0");

		fs.getQFilters().add(f);
	}

	/**
	 * Does nothing when entityNumber is blank; otherwise it opens "botp_condition" modally with
	 * the stored condition, the entity number and the field tree.
	 */
	private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String fieldKey) {
		if (StringUtils.isBlank(entityNumber)) {
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_condition");

		showParameter.setCustomParam("formula", conditionJson);
		showParameter.setCustomParam("entitynumber", entityNumber);
		showParameter.setCustomParam("treenodes", fieldNodes);

		String funcsXML = "";

		showParameter.setCustomParam("functiontypes", funcsXML);

		showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);

	}

	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty prop = e.getProperty();
		// The "...name" cases react to edits of a display field, mostly when the user clears it.
		// The other cases react to changed settings whose dependent fields must be reset.
		switch (prop.getName()) {
		case "bill":
			srcBillChanged(e);
			break;
		case "bal":
			balEntityChanged(e);
			break;
		case "dimvaltype":
			dimValTypeChanged(e);
			break;
		case "occvaltype":
			occValTypeChanged(e);
			break;
		case "occbillcolname":
			occBillColChanged(e);
			break;
		case "dimbillcolname":
			dimBillColChanged(e);
			break;
		case "occavbqty":
			occAvbQtyChanged(e);
			break;
		case "sortcolname":
			sortColChanged(e);
			break;
		case "periodqtytype":
			periodQtyTypeChanged(e);
			break;
		case "periodpolicy":
			periodPolicyChanged(e);
			break;
		case "periodfieldname":
			periodColChanged(e);
			break;
		case "bizdatefieldname":
			bizDateColChanged(e);
			break;
		case "yearfieldname":
			yearColChanged(e);
			break;
		case "monthfieldname":
			monthColChanged(e);
			break;
		case "billmaincolname":
			billMainColChanged(e);
			break;
		}
	}

	private void billMainColChanged(PropertyChangedArgs e) {
		setNull4Col("billmaincol");
	}

	private void monthColChanged(PropertyChangedArgs e) {
		setNull4Col("monthfield");
	}

	private void yearColChanged(PropertyChangedArgs e) {
		setNull4Col("yearfield");
	}

	private void bizDateColChanged(PropertyChangedArgs e) {
		setNull4Col("bizdatefield");
	}

	private void periodColChanged(PropertyChangedArgs e) {
		setNull4Col("periodfield");
	}

	/**
	 * 期间计算策略，发生变化后清空相应策略下的字段
	 * 
	 * @param e
	 */
	private void periodPolicyChanged(PropertyChangedArgs e) {
		clearSelectCols("periodfield", "yearfield", "monthfield", "bizdatefield");
	}

	/**
	 * Clears each key and its display name. Clearing the name fires the matching "...name"
	 * handler, which finds it blank and nulls the key again with no further effect.
	 */
	private void clearSelectCols(String... cols) {
		IDataModel model = getModel();

		for (String col : cols) {
			model.setValue(col, null);
			model.setValue(col + "name", null);
		}
	}

	/**
	 * Delegated to RuleBindHandler, which receives the whole view.
	 */
	private void periodQtyTypeChanged(PropertyChangedArgs e) {
		RuleBindHandler.periodQtyTypeChanged(getView());
	}

	/**
	 * Entry-row version of setNull4Col: if the row's display name is blank, the hidden key in that
	 * row is nulled too.
	 */
	private void setNull4EntryCol(String col, int rowIndex) {
		IDataModel model = getModel();

		String val = (String) model.getValue(col + "name", rowIndex);
		if (StringUtils.isBlank(val)) {
			model.setValue(col, null, rowIndex);
		}
	}

	/**
	 * Keeps a hidden key from outliving its display text. When the user clears "xname", the key
	 * "x" is nulled; a non-blank name, such as one written by setFieldValue, leaves the key as it
	 * is.
	 */
	private void setNull4Col(String col) {
		IDataModel model = getModel();

		String nameVal = (String) model.getValue(col + "name");
		if (StringUtils.isBlank(nameVal)) {
			model.setValue(col, null);
		}
	}

	private void sortColChanged(PropertyChangedArgs e) {
		// Only the row of the first change in the change set is handled.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		setNull4EntryCol("sortcol", rowIndex);
	}

	private void occAvbQtyChanged(PropertyChangedArgs e) {
		IDataModel model = getModel();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String val = (String) model.getValue("occavbqty", rowIndex);
		// Clearing the displayed formula also drops its stored JSON, so the formula editor next
		// opens empty.
		if (StringUtils.isBlank(val)) {
			model.setValue("occavbqtyformula", null, rowIndex);
		}

	}

	private void dimBillColChanged(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		setNull4EntryCol("dimbillcol", rowIndex);
	}

	private void occBillColChanged(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		setNull4EntryCol("occbillcol", rowIndex);
	}

	private void srcBillChanged(PropertyChangedArgs e) {
		// A different source bill invalidates the bill-based settings: the entry configuration is
		// reset, the operation selection is reset, and every period-related field is cleared
		// through periodPolicyChanged.
		RuleBindHandler.setEntryConfig(getView(), null);
		RuleUtil.reSetOpSelect(getView());
		periodPolicyChanged(null);
	}

	/**
	 * 余额表发生变化，根据是否期间余额表设置相应值，如设置期间计算规则、重置维度值来源的可选值等
	 * 
	 * @param e
	 */
	private void balEntityChanged(PropertyChangedArgs e) {
		IDataModel model = getModel();
		DynamicObject data = model.getDataEntity();
		DynamicObject bal = data.getDynamicObject("bal");

		// A null balance table counts as non-periodic. A periodic one, with balancetype "period",
		// forces periodqtytype to VAL_IN_QTY.
		boolean isPeriodBal = (bal != null && "period".equals(bal.getString("balancetype")));
		if (isPeriodBal) {
			model.setValue("periodqtytype", BalConst.VAL_IN_QTY);
		}

		// The dimension value types and the entry configuration are refreshed for every
		// balance-table change, whether or not the table is periodic.
		RuleBindHandler.setDimValtypes(getView());
		RuleBindHandler.setEntryConfig(getView(), null);
	}

	/**
	 * 增量 - 消耗值来源 变化，需清空 “消耗源单字段”
	 * 
	 * @param e
	 */
	private void occValTypeChanged(PropertyChangedArgs e) {
		IDataModel model = getModel();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String typeStr = (String) model.getValue("occvaltype", rowIndex);
		// Only a switch to NOT_MATCH clears the row's source column and available-quantity
		// formula; other value types keep them.
		if (BalConst.VAL_TYPE_NOT_MATCH.equals(typeStr)) {
			model.setValue("occbillcol", null, rowIndex);
			model.setValue("occbillcolname", null, rowIndex);

			model.setValue("occavbqty", null, rowIndex);
			model.setValue("occavbqtyformula", null, rowIndex);
		}
	}

	/**
	 * 增量 - 刷新值来源 变化，需清空 “累计提供源单字段”
	 * 
	 * @param e
	 */
	private void dimValTypeChanged(PropertyChangedArgs e) {
		// Example: if a row with dimbalcol "qty" changes from NOT_MATCH to the source column, its
		// dimbillcol is kept and the sort rows on "qty" or "qty.xxx" are deleted. If no NOT_MATCH
		// row remains, calUpdatePolicy sets MATCH_ALL and empties sortentry.
		IDataModel model = getModel();
		int index = e.getChangeSet()[0].getRowIndex();
		String typeStr = (String) model.getValue("dimvaltype", index);
		// Any value type other than the source column makes the row's bill column meaningless, so
		// both the key and its name are cleared.
		if (!BalConst.VAL_TYPE_SRC_COL.equals(typeStr)) {
			model.setValue("dimbillcol", null, index);

			model.setValue("dimbillcolname", null, index);
		}

		// Only NOT_MATCH rows may be sort columns (see getSortCols), so leaving NOT_MATCH removes
		// this row's sort definitions.
		if (!BalConst.VAL_TYPE_NOT_MATCH.equals(typeStr)) {
			String balCol = (String) model.getValue("dimbalcol", index);
			clearSortCol(balCol);
		}

		calUpdatePolicy();
	}

	/**
	 * 当刷新值来源不为【排序】时，需清除已存在的排序对应的行
	 * 
	 * @param col 业务规则引用的余额表字段
	 */
	private void clearSortCol(String col) {
		IDataModel model = getModel();

		int count = model.getEntryRowCount("sortentry");
		List<Integer> indexs = new ArrayList<>(8);
		for (int i = 0; i < count; i++) {
			String sortCol = (String) model.getValue("sortcol", i);

			if (StringUtils.isBlank(sortCol)) {
				continue;
			}

			// Compares only the part before the first dot, so "qty" and "qty.number" both match
			// the column "qty".
			String[] strArr = sortCol.split("\\.");
			if (col.equals(strArr[0])) {
				indexs.add(i);
			}
		}

		// Matching indexes are collected first and deleted in a single deleteEntryRows call, so
		// the scan never runs over rows whose positions have shifted.
		if (indexs.isEmpty()) {
			return;
		}

		int[] indexArr = new int[indexs.size()];
		int i = 0;
		for (Integer index : indexs) {
			indexArr[i++] = index;
		}

		model.deleteEntryRows("sortentry", indexArr);
	}

	/**
	 * 根据刷新值来源中是否存在排序，确定更新策略；不存在时为“更新汇总值”并清空排序定义
	 */
	private void calUpdatePolicy() {
		IDataModel model = getModel();

		// matchAll stays true when no dimension row is NOT_MATCH, including when dimentry is
		// empty; the first NOT_MATCH row ends the scan.
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("dimentry");

		boolean matchAll = true;
		for (DynamicObject entry : entrys) {
			if (BalConst.VAL_TYPE_NOT_MATCH.equals(entry.getString("dimvaltype"))) {
				matchAll = false;
				break;
			}
		}

		model.setValue("updatepolicy", matchAll ? BalConst.MATCH_ALL : BalConst.MATCH_PART);

		// Under MATCH_ALL no sorting applies, so every sort row is removed.
		if (matchAll) {
			/* 删除所有排序定义 */
			this.getModel().deleteEntryData("sortentry");
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// Only the "save" operation triggers extra work here.
		switch (key) {
		case "save":
			doSave(e);
			break;
		}
	}

	private void doSave(AfterDoOperationEventArgs e) {
		OperationResult result = e.getOperationResult();
		// The rule metadata is written only after the form's own save has succeeded; a failed save
		// leaves the stored rule unchanged.
		if (!result.isSuccess()) {
			return;
		}

		BalanceUpdateRuleMetadata rule = getCachedRuleMetaData();
		DynamicObject data = this.getModel().getDataEntity(true);

		// The current form data is merged into the metadata cached when the form opened, and the
		// result is then written. A rule opened without that cache would reach here as null.
		RulePackager.packageRule(rule, data);
		BalanceUpdateRuleWriter.save(rule);
	}
}
