/*
 * Drives the update rule editor form as a user would. It opens the editor for a new or stored rule
 * and sets the balance table and bill. It picks source fields by clicking a picker and closing the
 * newest child form with the chosen value, then saves and reloads the rule to check what was
 * stored. Other tests cover the save validator, the options a period balance table forces,
 * view-only opening of another ISV's rule, and the plug-in forms. The fixtures are defined once,
 * guarded by the check on bill_ed.
 */
package kd.bos.biz.balance.form.updaterule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.balance.BalFixtures;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.mvc.form.FormView;

class RuleFormsTest {

	@BeforeAll
	static void tables() {
		if (kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType("bill_ed") == null) {
			BalFixtures.bill("bill_ed", BalFixtures.billOperations());
			BalFixtures.saveBalance(BalFixtures.realtime("bal_ed_rt"));
			BalFixtures.saveBalance(BalFixtures.period("bal_ed_pd"));
		}
	}

	/**
	 * A null rule id opens a blank new rule; a stored id opens that rule.
	 */
	static FormView editor(String ruleId) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bal_balanceupdateruleedit");
		p.setCustomParam("ruleid", ruleId);
		return FormView.show(p);
	}

	static FormShowParameter lastForm(FormView view) {
		List<FormShowParameter> forms = view.getShownForms();
		return forms.get(forms.size() - 1);
	}

	static int row(IDataModel model, String entry, String balCol) {
		for (int i = 0; i < model.getEntryRowCount(entry); i++) {
			// Derives the column field from the entry's first three letters, so dimentry reads
			// dimbalcol and occentry reads occbalcol.
			if (balCol.equals(model.getValue(entry.substring(0, 3) + "balcol", i))) {
				return i;
			}
		}
		// An unknown column fails at once instead of returning a row index.
		throw new IllegalArgumentException(balCol);
	}

	static List<String> values(ComboEdit combo) {
		return combo.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
	}

	/** Picks a source field for a row of an entry through the field picker. */
	static void pick(FormView view, String entry, int row, String clickKey, String field) {
		view.getModel().setEntryCurrentRowIndex(entry, row);
		int before = view.getShownForms().size();
		view.click(clickKey);
		// The click must open exactly one child form, or the close below would answer the wrong
		// form.
		assertEquals(before + 1, view.getShownForms().size(), clickKey);
		view.closeChildForm(lastForm(view), field);
	}

	@Test
	void newRuleIsBuiltInTheEditorAndSaved() {
		FormView view = editor(null);
		IDataModel model = view.getModel();
		// A new rule defaults to ISV demo with its label hidden. A realtime table offers dimension
		// value types 0, 4 and 5, and the balance picker lists only non-template tables.
		assertEquals("demo", model.getValue("isv"));
		assertFalse(view.isVisible("lbisv"));
		assertEquals(List.of("0", "4", "5"), values(view.getControl("dimvaltype")));
		assertEquals(List.of(new kd.bos.orm.query.QFilter("istemplate", "=", "0").toString()),
				view.showF7("bal").getListFilterParameter().getQFilters().stream().map(Object::toString).collect(Collectors.toList()));

		model.setValue("bal", "bal_ed_rt");
		model.setValue("bill", "bill_ed");
		// Choosing the table and the bill fills one entry row per dimension and one per occ
		// column.
		assertEquals(2, model.getEntryRowCount("dimentry"));
		assertEquals(2, model.getEntryRowCount("occentry"));
		assertTrue(values(view.getControl("update")).containsAll(List.of("audit", "unaudit", "save")));
		model.setValue("update", "audit");
		model.setValue("rollback", "unaudit");
		pick(view, "dimentry", row(model, "dimentry", "material"), "dimbillcolname", "material");
		// The display text is the entry name, a dot, and the field's name.
		assertEquals("明细.material名", model.getValue("dimbillcolname", row(model, "dimentry", "material")));
		pick(view, "occentry", row(model, "occentry", "qty"), "occbillcolname", "qty");
		pick(view, "occentry", row(model, "occentry", "price"), "occbillcolname", "price");
		// Setting lot to type 5 switches the rule's update policy to 1.
		model.setValue("dimvaltype", "5", row(model, "dimentry", "lot"));
		assertEquals("1", model.getValue("updatepolicy"));
		// The picker returns an expression as JSON, and the row shows its description.
		pick(view, "occentry", row(model, "occentry", "qty"), "occavbqty", "{\"expression\":\"qty\",\"exprDesc\":\"数量\"}");
		assertEquals("数量", model.getValue("occavbqty", row(model, "occentry", "qty")));

		BalanceCondition condition = new BalanceCondition();
		condition.setExprDesc("lot = L1");
		// The data filter comes back as a serialized condition, and the form shows its
		// description.
		pick(view, "dimentry", 0, "datafilter", SerializationUtils.toJsonString(condition));
		assertEquals("lot = L1", model.getValue("datafilter"));

		model.createNewEntryRow("sortentry");
		pick(view, "sortentry", 0, "sortcolname", "price");
		model.setValue("sorttype", "0", 0);
		// Picking price a second time is refused with a notification, so the sort list keeps a
		// single row.
		pick(view, "sortentry", 0, "sortcolname", "price");
		assertEquals(List.of("已在排序列表中"), view.getNotifications());

		OperationResult saved = view.invokeOperation("save");
		assertTrue(saved.isSuccess(), saved.getMessage());
		String id = model.getDataEntity().getString("id");
		BalanceUpdateRuleMetadata rule = new BalanceUpdateRuleReader().loadMeta(id, false);
		assertEquals("bal_ed_rt", rule.getRuleElement().getBalanceTableNumber());
		assertEquals("audit", rule.getRuleElement().getUpdate());
		// Sort type 0 is stored as descending.
		assertEquals("price DESC", rule.getRuleElement().getSortEntryRows().get(0).getSortInfo());
		assertEquals("lot = L1", rule.getRuleElement().getDfPolicy().getBalanceCondition().getExprDesc());

		FormView reopened = editor(id);
		IDataModel again = reopened.getModel();
		assertEquals("bal_ed_rt", again.getDataEntity().getDynamicObject("bal").getString("id"));
		assertEquals("audit", again.getValue("update"));
		assertEquals("material", again.getValue("dimbillcol", row(again, "dimentry", "material")));
		assertEquals("5", again.getValue("dimvaltype", row(again, "dimentry", "lot")));
		assertEquals("price", again.getValue("sortcol", 0));
		assertEquals("lot = L1", again.getValue("datafilter"));
		// The balance table cannot be changed once the rule is stored.
		assertFalse(reopened.isEnable("bal"));

		// re-saving keeps exactly the form's sort rows, and none once partial matching is off
		assertTrue(reopened.invokeOperation("save").isSuccess());
		assertEquals(1, new BalanceUpdateRuleReader().loadMeta(id, false).getRuleElement().getSortEntryRows().size());
		again.setValue("dimvaltype", "4", row(again, "dimentry", "lot"));
		assertTrue(reopened.invokeOperation("save").isSuccess());
		assertEquals(List.of(), new BalanceUpdateRuleReader().loadMeta(id, false).getRuleElement().getSortEntryRows());
	}

	@Test
	void validatorRefusesARuleThatUpdatesNothing() {
		FormView view = editor(null);
		IDataModel model = view.getModel();
		model.setValue("bal", "bal_ed_rt");
		model.setValue("bill", "bill_ed");
		// A path missing from the bill is not accepted as a field; the name cell shows a message
		// naming the path instead.
		pick(view, "dimentry", 0, "dimbillcolname", "material.nosuch");
		assertEquals("字段【material.nosuch】不存在，请删除", model.getValue("dimbillcolname", 0));
		// Type 4 on every dimension row and type 5 on every occ row leave nothing to update, which
		// the validator refuses.
		for (int i = 0; i < model.getEntryRowCount("dimentry"); i++) {
			model.setValue("dimvaltype", "4", i);
		}
		for (int i = 0; i < model.getEntryRowCount("occentry"); i++) {
			model.setValue("occvaltype", "5", i);
		}
		OperationResult result = view.invokeOperation("save");
		assertEquals(List.of("“更新数据配置”中“更新方式”不能都设置为“不更新”"), view.getNotifications());
		assertFalse(result.isSuccess());
		// No number is found for the id, so no rule was stored.
		assertEquals(null, BalanceUpdateRuleReader.getNumberById(model.getDataEntity().getString("id")));
	}

	@Test
	void periodTableForcesQuantityTypeAndOtherIsvOpensViewOnly() {
		FormView view = editor(null);
		IDataModel model = view.getModel();
		model.setValue("bal", "bal_ed_pd");
		// A period table forces quantity type 2, limits dimension types to 0 and 4, sets qty_out
		// to 5 and keeps qty_in at 0. Period policies are offered in the order 0, 2, 1.
		assertEquals("2", model.getValue("periodqtytype"));
		assertEquals(List.of("0", "4"), values(view.getControl("dimvaltype")));
		assertEquals("5", model.getValue("occvaltype", row(model, "occentry", "qty_out")));
		assertEquals("0", model.getValue("occvaltype", row(model, "occentry", "qty_in")));
		assertEquals(List.of("0", "2", "1"), values(view.getControl("periodpolicy")));
		model.setValue("periodqtytype", "1");
		// Quantity type 1 adds policy 3 to the choices.
		assertEquals(List.of("0", "2", "1", "3"), values(view.getControl("periodpolicy")));

		BalanceUpdateRuleMetadata other = BalFixtures.rule("bill_ed", "bal_ed_rt", "audit", null, "qty", "qty");
		other.setIsv("other_isv");
		// A rule owned by another ISV opens view-only, with the ISV label shown.
		BalanceUpdateRuleWriter.save(other);
		FormView otherView = editor(other.getId());
		assertTrue(otherView.isVisible("lbisv"));
		assertEquals(BillOperationStatus.VIEW.getValue(), otherView.getClientActions().get("setFormStatus"));
	}

	@Test
	void pluginEntryOpensTheRegisterAndScriptForms() {
		FormView view = editor(null);
		RulePluginHandler.showAddPlugForm(view, view.getPlugins().get(0));
		// The add form reports back under the action id addplugin.
		assertEquals("addplugin", lastForm(view).getCloseCallBack().getActionId());
		IDataModel model = view.getModel();
		model.createNewEntryRow("pluginentry");
		// plugin_desc holds JSON in which type 0 names a class and type 1 a script.
		model.setValue("plugin_desc", "{\"className\":\"a.B\",\"type\":0}", 0);
		model.setValue("plugin_enabled", true, 0);
		RulePluginHandler.showModifyPlugForm(view, view.getPlugins().get(0));
		// For a class plug-in, the modify form receives a map holding the class name under
		// ClassName.
		assertEquals("a.B", ((java.util.Map<?, ?>) lastForm(view).getCustomParam("plugin")).get("ClassName"));
		model.setValue("plugin_desc", "{\"scriptId\":\"s1\",\"type\":1}", 0);
		RulePluginHandler.showModifyPlugForm(view, view.getPlugins().get(0));
		// For a script plug-in, the form opens the script by its id.
		assertEquals("s1", ((kd.bos.base.BaseShowParameter) lastForm(view)).getPkId());
	}
}
