/*
 * Covers balance update rules from design to runtime. It saves rules through
 * BalanceUpdateRuleWriter and reads them back through BalanceUpdateRuleReader, then checks the
 * template's map, JSON and diff serialization. It also checks the database rows that a save
 * writes, and the enable, disable and delete operations run on bal_balanceupdaterule. A source
 * bill bill_rm in app app_rm and a realtime balance table bal_rm are set up once before all tests,
 * and each test builds its own rules against them with BalFixtures.rule. Results are checked both
 * through the API and by querying the design, status, runtime and operation-binding tables
 * directly.
 */
package kd.bos.metadata.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.balance.BalanceUpdateRuleCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.balance.model.BalanceUpdateRule;
import kd.bos.metadata.balance.policy.BalanceSortCol;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class RuleMetaTest {

	@BeforeAll
	static void tables() {
		// The shared bill and balance table are created only when bill_rm is not yet known to the
		// metadata service, so a database that already holds them is reused; in that case bal_rm
		// is not saved again.
		if (kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType("bill_rm") == null) {
			kd.bos.metadata.entity.EntityMetadata bill = BalFixtures.bill("bill_rm", BalFixtures.billOperations());
			// A saved rule later reports this app id as its own bizappId.
			bill.setBizappId("app_rm");
			BalFixtures.save(bill, "BillFormModel");
			BalFixtures.saveBalance(BalFixtures.realtime("bal_rm"));
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query finds no row.
	 */
	static String value(String sql, Object param) {
		return DB.query(DBRoute.meta, sql, new Object[] { param }, rs -> rs.next() ? rs.getString(1) : null);
	}

	@Test
	void ruleIsSavedReadAndSerialized() {
		// The arguments are source bill, balance table, update operation and rollback operation,
		// followed by pairs of fields; the two pairs here give the two field map items checked
		// below.
		BalanceUpdateRuleMetadata rule = BalFixtures.rule("bill_rm", "bal_rm", "audit", "unaudit", "qty", "qty", "material", "material");
		BalanceSortCol sort = new BalanceSortCol();
		sort.setCol("qty");
		// Sort type "1" is read back below as ascending, in the form "qty ASC".
		sort.setSortType("1");
		rule.getRuleElement().getSortEntryRows().add(sort);
		Map<String, Object> result = BalanceUpdateRuleWriter.save(rule);
		assertEquals(true, result.get("success"));
		assertEquals("app_rm", rule.getBizappId());
		// A rule's first save gives original version 1.
		assertEquals(1L, rule.getRuleElement().getOriVersion());

		BalanceUpdateRuleMetadata read = new BalanceUpdateRuleReader().loadMeta(rule.getId(), false);
		assertEquals(rule.getNumber(), read.getNumber());
		// This test sets no name, so the read rule carries the default name "余额更新规则" ("balance
		// update rule").
		assertEquals("余额更新规则", read.getName().getLocaleValue());
		assertEquals("bill_rm", read.getRuleElement().getSourceEntityNumber());
		assertEquals(2, read.getRuleElement().getFieldMapPolicy().getBalanceFieldMapItems().size());
		assertEquals("qty ASC", read.getRuleElement().getSortEntryRows().get(0).getSortInfo());
		assertEquals(rule.getId(), BalanceUpdateRuleReader.getIdByNumber(rule.getNumber()));
		assertEquals(rule.getNumber(), BalanceUpdateRuleReader.getNumberById(rule.getId()));
		// No saved rule has this one as its parent, so hadExtRules is false.
		assertFalse(new BalanceUpdateRuleReader().hadExtRules(rule.getId()));
		assertTrue(BalanceUpdateRuleReader.loadRuleIdsByBalance("bal_rm", true).contains(rule.getId()));
		assertTrue(BalanceUpdateRuleReader.loadRulesBySrcBill("bill_rm").stream().anyMatch(r -> r.getNumber().equals(rule.getNumber())));

		BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
		BalanceUpdateRuleMetadata fromMap = template.deserializeFromMap(template.serializeToMap(read), null);
		assertEquals("audit", fromMap.getRuleElement().getUpdate());
		read.getRuleElement().setRollback("delete");
		// Only the rollback operation differs from the copy, so the diff holds the new value but
		// not the unchanged update operation; getMetadata then applies that diff back onto the
		// copy.
		String diff = template.buildDiffXml(read, fromMap, false);
		assertTrue(diff.contains("delete") && !diff.contains("audit"), diff);
		assertEquals("delete", template.getMetadata(diff, fromMap).getRuleElement().getRollback());
		BalanceUpdateRuleMetadata fromJson = (BalanceUpdateRuleMetadata) template
				.deserializeFromJSONString(template.serializeToJSONString(read, null), null);
		assertEquals(read.getId(), fromJson.getRuleElement().getId());
		assertEquals("qty", fromJson.getRuleElement().getSortEntryRows().get(0).getCol());

		// Rebuilding the runtime rule for an unknown number fails with metaNotFound instead of
		// returning null.
		KDException e = assertThrows(KDException.class, () -> BalanceUpdateRuleWriter.rebuildRuntimeMetaByNumber("no_such_rule"));
		assertEquals(BosErrorCode.metaNotFound, e.getErrorCode());
	}

	@Test
	void daoKeepsStatusRuntimeRowAndOperationBinding() {
		BalanceUpdateRuleMetadata rule = BalFixtures.rule("bill_rm", "bal_rm", "audit", "unaudit", "qty", "qty");
		BalanceUpdateRuleWriter.save(rule);
		// A plain save writes status "1" to the _S table; the disable and enable operations switch
		// it between 2 and 1.
		assertEquals("1", value("SELECT FCustStatus FROM T_BAL_UpdateRuleDesign_S WHERE FID = ?", rule.getId()));
		// The runtime row stores the rule as JSON in FDATA.
		BalanceUpdateRule runtime = SerializationUtils.fromJsonString(
				value("SELECT FDATA FROM T_BAL_UpdateRule WHERE FID = ?", rule.getId()), BalanceUpdateRule.class);
		assertEquals("bal_rm", runtime.getBalanceTableNumber());
		// Saving also binds both the update and the rollback operation to the source bill in the
		// operation rule set.
		String ops = value("SELECT FOPKEYS FROM t_meta_opbizruleset WHERE FENTITYNUMBER = ?", "bill_rm");
		assertTrue(ops.contains("audit") && ops.contains("unaudit"), ops);

		// Even with its status row removed, the rule is still read back with status 1.
		DB.execute(DBRoute.meta, "DELETE FROM T_BAL_UpdateRuleDesign_S WHERE FID = ?", new Object[] { rule.getId() });
		assertEquals("1", new BalanceUpdateRuleReader().loadMeta(rule.getId(), false).getRuleElement().getCustStatus());

		// A rule without a source bill reports a failed save and gets no runtime row, but its
		// design row is still stored.
		BalanceUpdateRuleMetadata noBill = BalFixtures.rule(null, "bal_rm", "audit", null, "qty", "qty");
		Map<String, Object> result = BalanceUpdateRuleWriter.save(noBill);
		assertEquals(false, result.get("success"));
		assertNull(value("SELECT FDATA FROM T_BAL_UpdateRule WHERE FID = ?", noBill.getId()));
		assertNotNull(value("SELECT FID FROM T_BAL_UpdateRuleDesign WHERE FID = ?", noBill.getId()));
	}

	@Test
	void enableDisableAndDeleteRunThroughTheOperationPlugin() {
		BalanceUpdateRuleMetadata rule = BalFixtures.rule("bill_rm", "bal_rm", "audit", "unaudit", "qty", "qty");
		BalanceUpdateRuleWriter.save(rule);
		String id = rule.getId();
		assertTrue(OperationServiceHelper.executeOperate("disable", "bal_balanceupdaterule", new Object[] { id }).isSuccess());
		assertEquals("2", value("SELECT FCustStatus FROM T_BAL_UpdateRuleDesign_S WHERE FID = ?", id));
		assertTrue(OperationServiceHelper.executeOperate("enable", "bal_balanceupdaterule", new Object[] { id }).isSuccess());
		assertEquals("1", value("SELECT FCustStatus FROM T_BAL_UpdateRuleDesign_S WHERE FID = ?", id));

		BalanceUpdateRuleMetadata noBill = BalFixtures.rule(null, "bal_rm", "audit", null, "qty", "qty");
		BalanceUpdateRuleWriter.save(noBill);
		// The status is set to disabled directly so that enable is attempted; enabling a rule
		// without a source bill is refused with "来源单据不能为空" (source bill cannot be empty), and the
		// status stays 2.
		DB.execute(DBRoute.meta, "UPDATE T_BAL_UpdateRuleDesign_S SET FCustStatus = '2' WHERE FID = ?", new Object[] { noBill.getId() });
		OperationResult refused = OperationServiceHelper.executeOperate("enable", "bal_balanceupdaterule", new Object[] { noBill.getId() });
		assertFalse(refused.isSuccess());
		assertEquals("来源单据不能为空", refused.getMessage());
		assertEquals("2", value("SELECT FCustStatus FROM T_BAL_UpdateRuleDesign_S WHERE FID = ?", noBill.getId()));

		BalanceUpdateRuleMetadata child = BalFixtures.rule("bill_rm", "bal_rm", "audit", null, "qty", "qty");
		// A saved child that names this rule as its parent blocks deleting the parent.
		child.setParentId(id);
		BalanceUpdateRuleWriter.save(child);
		OperationResult hasChild = OperationServiceHelper.executeOperate("delete", "bal_balanceupdaterule", new Object[] { id });
		assertEquals("存在扩展或继承的子规则，不允许删除", hasChild.getMessage());
		// Each isv change is saved before the delete is tried: a rule from another developer is
		// refused ("not developed by this developer, deletion not allowed"), and the delete is
		// allowed once the isv matches the parent's again.
		child.setIsv("other_isv");
		BalanceUpdateRuleWriter.save(child);
		assertEquals("非本开发商开发，不允许删除",
				OperationServiceHelper.executeOperate("delete", "bal_balanceupdaterule", new Object[] { child.getId() }).getMessage());
		child.setIsv(rule.getIsv());
		BalanceUpdateRuleWriter.save(child);
		// A successful delete removes the design, runtime and status rows.
		assertTrue(OperationServiceHelper.executeOperate("delete", "bal_balanceupdaterule", new Object[] { child.getId() }).isSuccess());
		assertNull(value("SELECT FID FROM T_BAL_UpdateRuleDesign WHERE FID = ?", child.getId()));
		assertNull(value("SELECT FID FROM T_BAL_UpdateRule WHERE FID = ?", child.getId()));
		assertNull(value("SELECT FID FROM T_BAL_UpdateRuleDesign_S WHERE FID = ?", child.getId()));
	}

	@Test
	void deprecatedCacheReadsRuntimeRulesThroughTheMetadataService() {
		BalanceUpdateRuleMetadata rule = BalFixtures.rule("bill_rm", "bal_rm", "audit", "unaudit", "qty", "qty");
		BalanceUpdateRuleWriter.save(rule);
		// The deprecated BalanceUpdateRuleCache loads runtime rules by number, by source bill,
		// and, through an instance, by balance table; an unknown number gives null.
		BalanceUpdateRule loaded = BalanceUpdateRuleCache.loadRule(rule.getNumber());
		assertEquals("bill_rm", loaded.getSourceEntityNumber());
		assertEquals(1L, loaded.getOriVersion());
		assertTrue(BalanceUpdateRuleCache.loadRulesByBill("bill_rm").stream().anyMatch(r -> r.getNumber().equals(rule.getNumber())));
		assertTrue(new BalanceUpdateRuleCache().loadRulesByBalanceTable("bal_rm").stream()
				.anyMatch(r -> r.getNumber().equals(rule.getNumber())));
		assertNull(BalanceUpdateRuleCache.loadRule("no_such_rule"));

		// the runtime enable flag follows the list's enable and disable operations
		assertTrue(OperationServiceHelper.executeOperate("disable", "bal_balanceupdaterule", new Object[] { rule.getId() }).isSuccess());
		// The rule is loaded again after each operation so that isEnable reflects the latest one.
		assertFalse(BalanceUpdateRuleCache.loadRule(rule.getNumber()).isEnable());
		assertTrue(OperationServiceHelper.executeOperate("enable", "bal_balanceupdaterule", new Object[] { rule.getId() }).isSuccess());
		assertTrue(BalanceUpdateRuleCache.loadRule(rule.getNumber()).isEnable());
	}
}
