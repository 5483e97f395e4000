/*
 * Drives the balance update rule list end to end. Fixtures save a bill in app app_ls, a realtime
 * balance table and one rule, and raw inserts add a cloud holding two apps so the tree has nodes
 * to group by. The test then walks one ListView through tree-node filtering, the tree refresh,
 * opening the editor for new and existing rules, the copy, extend and inherit operations, and the
 * filter setup. row and rowByParent refresh before reading, while ids reads whatever the last
 * click loaded. Every step shares the list and the database, so the order of steps matters.
 */
package kd.bos.biz.balance.form.updaterule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.balance.BalFixtures;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.mvc.list.ListView;

class RuleListTest {

	/**
	 * Reads the id column of the rows already loaded, without refreshing, so the result reflects
	 * the most recent treeNodeClick.
	 */
	static Set<String> ids(ListView list) {
		return list.getRows().stream().map(r -> r.getString("id")).collect(Collectors.toSet());
	}

	/**
	 * Refreshes first, then returns the first row with a matching id, or null when none is loaded.
	 */
	static DynamicObject row(ListView list, String id) {
		list.refresh();
		return list.getRows().stream().filter(r -> id.equals(r.getString("id"))).findFirst().orElse(null);
	}

	/**
	 * Finds a derived rule of one parent by development type. The test uses "2" for the extension
	 * row and "1" for the inheritance row; the result is null when no such row is loaded.
	 */
	static DynamicObject rowByParent(ListView list, String parent, String devType) {
		list.refresh();
		return list.getRows().stream().filter(r -> parent.equals(r.getString("parentid")) && devType.equals(r.getString("devtype")))
				.findFirst().orElse(null);
	}

	@Test
	void listTreeOperationsAndFilters() {
		// The bill's app id must match a t_meta_bizapp row inserted below, so the app tree node
		// can select the rule.
		EntityMetadata bill = BalFixtures.bill("bill_ls", BalFixtures.billOperations());
		bill.setBizappId("app_ls");
		BalFixtures.save(bill, "BillFormModel");
		BalFixtures.saveBalance(BalFixtures.realtime("bal_ls"));
		// These rows give the tree one cloud with two apps; app_ls2 exists so the rule can be
		// moved out of app_ls later.
		DB.execute(DBRoute.meta, "INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('cl_ls', 'cl_ls', '云')", null);
		DB.execute(DBRoute.meta, "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('app_ls', 'app_ls', '应用', 'cl_ls')", null);
		DB.execute(DBRoute.meta, "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('app_ls2', 'app_ls2', '应用2', 'cl_ls')", null);
		BalanceUpdateRuleMetadata rule = BalFixtures.rule("bill_ls", "bal_ls", "audit", "unaudit", "qty", "qty");
		BalanceUpdateRuleWriter.save(rule);
		String id = rule.getId();

		ListShowParameter p = new ListShowParameter();
		p.setBillFormId("bal_balanceupdaterule");
		ListView list = ListView.show(p);
		assertFalse(list.isVisible("flexpanel_treebtn"));
		// Clicking an app node filters the rows to that app, which the next check proves by
		// requiring every row's bizappid to be app_ls.
		list.treeNodeClick("app_ls");
		assertTrue(ids(list).contains(id));
		assertTrue(list.getRows().stream().allMatch(r -> "app_ls".equals(r.getString("bizappid"))));
		// After the rule is moved to app_ls2 directly in the table, the app_ls node drops it. The
		// cloud node still shows it because both apps belong to cl_ls.
		DB.execute(DBRoute.meta, "UPDATE T_BAL_UpdateRuleDesign SET FBizAppId = 'app_ls2' WHERE FID = ?", new Object[] { id });
		list.treeNodeClick("app_ls");
		assertFalse(ids(list).contains(id));
		list.treeNodeClick("cloud/cl_ls");
		assertTrue(ids(list).contains(id));
		// An empty node id asks the plugin for the top-level nodes; the cloud node must carry both
		// inserted apps as children.
		RefreshNodeEvent refresh = new RefreshNodeEvent("");
		((BalanceUpdateRuleTreeList) list.getPlugins().get(0)).refreshNode(refresh);
		TreeNode cloud = refresh.getChildNodes().stream().filter(n -> "cloud/cl_ls".equals(n.getId())).findFirst().get();
		assertEquals(2, cloud.getChildren().size());

		// new opens the edit form with an empty ruleid. The hyperlink on the rule's row opens a
		// second form carrying its id; index is that row's position in the current cloud-filtered
		// list.
		list.invokeOperation("new");
		FormShowParameter editor = list.getShownForms().get(0);
		assertEquals("bal_balanceupdateruleedit", editor.getFormId());
		assertEquals("", editor.getCustomParam("ruleid"));
		int index = list.getRows().stream().map(r -> r.getString("id")).collect(Collectors.toList()).indexOf(id);
		list.hyperLinkClick(index);
		assertEquals(id, list.getShownForms().get(1).getCustomParam("ruleid"));
		// Closing the editor with null return data must leave the tree refresh flag unset.
		list.closeChildForm(editor, null);
		assertFalse(list.isNeedRefreshTree());

		// Every operation acts on the selected original rule, and notifications are recorded in
		// call order. The second ext yields the refusal message because an extension already
		// exists at that point.
		list.select(id);
		list.invokeOperation("copy");
		list.invokeOperation("ext");
		list.invokeOperation("ext");
		list.invokeOperation("inherit");
		assertEquals(List.of("复制成功", "扩展成功", "您选择的规则已有扩展规则，不能再次扩展", "继承成功"), list.getNotifications());
		// A null node clears the tree filter before the derived rules are looked up.
		list.treeNodeClick(null);
		// The extension's number is the original number plus _ext, and it points back to the
		// original through both masterid and inheritpath.
		DynamicObject ext = rowByParent(list, id, "2");
		assertEquals(rule.getNumber() + "_ext", ext.getString("number"));
		assertEquals("余额更新规则_扩展", ext.getString("name"));
		assertEquals(id, ext.getString("masterid"));
		assertEquals(id, ext.getString("inheritpath"));
		// The inherited rule's number equals its own id.
		DynamicObject inherit = rowByParent(list, id, "1");
		assertEquals(inherit.getString("id"), inherit.getString("number"));
		assertEquals("余额更新规则_继承", inherit.getString("name"));
		assertTrue(list.getRows().stream().anyMatch(r -> "余额更新规则_复制".equals(r.getString("name"))));

		// In the filter container, the balance table F7 hides its disabled checkbox, and only the
		// balance table number column gets a custom filter.
		assertEquals("false", list.filterContainerF7("bal_balanceinfo").getCustomParams().get("showDisabledCheckbox"));
		assertEquals(1, list.filterColumn("balancetablenumber.number").getCustomQFilters().size());
		assertEquals(0, list.filterColumn("number").getCustomQFilters().size());
	}
}
