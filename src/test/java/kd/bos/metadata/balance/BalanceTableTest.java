/*
 * Exercises balance-table metadata against a live metadata database: the structural checker,
 * saving and deleting a balance table, field-to-business-type lookups, and the version and
 * distributed caches. BalFixtures builds realtime and period tables and saveBalance persists them.
 * The tests then query T_Bal_BalanceInfo, its _L table and information_schema directly to see what
 * was written. Each test works on its own table or cache numbers. The cache test changes the
 * request's account id and must put back "acct1" before it ends.
 */
package kd.bos.metadata.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.balance.BalanceDataService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.bos.metadata.balance.checker.BalanceTbChecker;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.exception.ErrorInfo;

class BalanceTableTest {

	/**
	 * The checker runs first because the messages are read back afterwards from the metadata's
	 * build errors; only each ErrorInfo's text is kept, in the order the metadata holds them.
	 */
	private static List<String> errors(EntityMetadata meta) {
		new BalanceTbChecker(meta).checkMetadata();
		return meta.getBuildErrors().stream().map(ErrorInfo::getError).collect(Collectors.toList());
	}

	@Test
	void checkerAcceptsGoodTablesAndReportsBrokenRules() {
		assertEquals(List.of(), errors(BalFixtures.realtime("bal_chk_rt")));
		assertEquals(List.of(), errors(BalFixtures.period("bal_chk_pd")));

		EntityMetadata rt = BalFixtures.realtime("bal_chk_rt2");
		// Swaps the numeric qty field for a text field with the same key and occurrence type, so
		// only its type is wrong.
		for (Object item : rt.getRootEntity().getItems()) {
			if ("qty".equals(((Field<?>) item).getKey())) {
				rt.getRootEntity().getItems().remove(item);
				rt.getRootEntity().getItems().add(BalFixtures.field(new TextField(), "qty", "occ"));
				// Leaves the loop at once, since the list being iterated has just been changed.
				break;
			}
		}
		((TextField) rt.getRootEntity().getItems().get(0)).setFieldName("fkey");
		// This is an exact list comparison, so both the order of the messages and the absence of
		// any others matter: the renamed physical column breaks the keycol rule, and the text qty
		// breaks the numeric occurrence rule.
		assertEquals(List.of("keycol物理表字段必须为fkeycol。", "发生数据字段必须为数值类型字段。"), errors(rt));

		EntityMetadata pd = BalFixtures.period("bal_chk_pd2");
		// Drops the qty balance field and the end-period field, then adds another field typed per;
		// three separate messages are expected, and contains lets other messages pass.
		pd.getRootEntity().getItems().removeIf(i -> "qty_bal".equals(i.getKey()) || "endperiod".equals(i.getKey()));
		pd.getRootEntity().getItems().add(BalFixtures.field(new DecimalField(), "period2", "per"));
		List<String> found = errors(pd);
		assertTrue(found.contains("需补充字段qty对应的结余数据字段qty_bal。"), found.toString());
		assertTrue(found.contains("期间余额表必须且只能设计一个业务类型为期间的字段。"), found.toString());
		assertTrue(found.contains("期间余额表必须且只能设计一个业务类型为结束期间的字段。"), found.toString());
	}

	/**
	 * Returns the first matching row as lower-cased column label to string value, or an empty map
	 * when no row matches; the delete check relies on that empty map.
	 */
	private static Map<String, Object> infoRow(String number) {
		return DB.query(DBRoute.meta, "SELECT * FROM T_Bal_BalanceInfo WHERE FNumber = ?", new Object[] { number }, rs -> {
			Map<String, Object> row = new HashMap<>();
			if (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getString(i));
				}
			}
			return row;
		});
	}

	/**
	 * Lists the columns in definition order; the name is lower-cased to match information_schema,
	 * and a table that does not exist gives an empty list.
	 */
	static List<String> columns(String table) {
		return DB.query(DBRoute.meta, "SELECT column_name FROM information_schema.columns WHERE table_name = ? ORDER BY ordinal_position",
				new Object[] { table.toLowerCase() }, rs -> {
					List<String> cols = new ArrayList<>();
					while (rs.next()) {
						cols.add(rs.getString(1));
					}
					return cols;
				});
	}

	@Test
	void savingABalanceTableWritesItsInfoAndSnapshotTable() {
		EntityMetadata meta = BalFixtures.realtime("bal_save_rt");
		BalFixtures.saveBalance(meta);
		Map<String, Object> row = infoRow("bal_save_rt");
		// The snapshot table is named t_<number>_sp, and the fields JSON maps each field key to
		// its business type code.
		assertEquals("realtime", row.get("fbalancetype"));
		assertEquals("t_bal_save_rt_sp", row.get("fsnapshottable"));
		assertEquals("[\"kd.bos.biz.balance.engine.RecordingPlugin\"]", row.get("fpluginclass"));
		assertEquals(Map.of("keycol", "aux", "material", "dim", "lot", "dim", "qty", "occ", "price", "cover"),
				SerializationUtils.fromJsonString((String) row.get("ffields"), Map.class));
		assertEquals(2, (int) DB.query(DBRoute.meta, "SELECT COUNT(*) FROM T_Bal_BalanceInfo_L WHERE FNUMBER = ?",
				new Object[] { "bal_save_rt" }, rs -> rs.next() ? rs.getInt(1) : 0));
		assertNotNull(BalanceRuleCacheUtils.getBalTBVersion("bal_save_rt"));
		List<String> sp = columns("t_bal_save_rt_sp");
		// The snapshot keeps the fixed id, bill, entry and update-time columns plus the aux field,
		// the occurrence field with an _sp suffix and the cover field, but not the dimension field
		// material.
		assertTrue(sp.containsAll(List.of("fid", "fbillid", "fentryid", "fupdatetime", "fkeycol", "fqty_sp", "fprice")), sp.toString());
		assertFalse(sp.contains("fmaterial"), sp.toString());

		// statuses survive a save; delete removes both rows and the cached version
		DB.execute(DBRoute.meta, "UPDATE T_Bal_BalanceInfo SET FCustStatus = '1' WHERE FNumber = ?", new Object[] { "bal_save_rt" });
		// Re-saving after FCustStatus was set in the table directly must leave it at 1.
		BalFixtures.saveBalance(meta);
		assertEquals("1", infoRow("bal_save_rt").get("fcuststatus"));
		// Deleting the form model by id clears both the info row and the cached table version.
		MetadataWriter.deleteForm("BalanceFormModel", meta.getId());
		assertTrue(infoRow("bal_save_rt").isEmpty());
		assertNull(BalanceRuleCacheUtils.getBalTBVersion("bal_save_rt"));

		EntityMetadata template = BalFixtures.period("bal_save_tpl");
		// A template table is recorded with FIsTemplate 1 and gets no physical snapshot table.
		template.getRootEntity().setTemplate(true);
		BalFixtures.saveBalance(template);
		assertEquals("1", infoRow("bal_save_tpl").get("fistemplate"));
		assertEquals(List.of(), columns("t_bal_save_tpl_sp"));
	}

	@Test
	void bizDataTypesAreLookedUpByField() {
		BalFixtures.saveBalance(BalFixtures.realtime("bal_biz_rt"));
		Map<BizDataType, Set<String>> byType = BalanceDataService.getInstance().loadFieldByBizData("bal_biz_rt",
				Set.of(BizDataType.DIM, BizDataType.OCC));
		assertEquals(Map.of(BizDataType.DIM, Set.of("material", "lot"), BizDataType.OCC, Set.of("qty")), byType);
		assertEquals(BizDataType.COVER, BalanceDataService.getInstance().loadBizData("bal_biz_rt", "price"));
		assertNull(BalanceDataService.getInstance().loadBizData("bal_biz_rt", "nosuch"));
		// A number with no info row gives an empty map, not null, even when the type set is null.
		assertEquals(Map.of(), BalanceDataService.getInstance().loadFieldByBizData("bal_no_info", null));
		// The helper's method names are the reverse of the service's: its loadBizData returns the
		// type-to-fields map, and its loadFieldByBizData returns one field's type.
		assertEquals(byType, BalanceServiceHelper.loadBizData("bal_biz_rt", Set.of(BizDataType.DIM, BizDataType.OCC)));
		assertEquals(BizDataType.AUX, BalanceServiceHelper.loadFieldByBizData("bal_biz_rt", "keycol"));
	}

	@Test
	void cacheVersionsAndDistributedEntriesAreKeptPerAccount() {
		// After the table version is updated, a rule version is also present, and updating the
		// rule version returns a different value.
		Long table = BalanceRuleCacheUtils.updateBalVersion("bal_cache");
		Long rule = BalanceRuleCacheUtils.getRuleVersion("bal_cache");
		assertNotNull(rule);
		assertEquals(table, BalanceRuleCacheUtils.getBalTBVersion("bal_cache"));
		assertNotEquals(rule, BalanceRuleCacheUtils.updateRuleVersion("bal_cache"));
		BalanceRuleCacheUtils.removeBalVersion("bal_cache");
		assertNull(BalanceRuleCacheUtils.getBalTBVersion("bal_cache"));
		assertNotNull(BalanceRuleCacheUtils.getRuleVersion("bal_cache"));

		// Entries are keyed by rule id, entry key and version number, so the same key under
		// version 4 misses; a null value is accepted under its own key.
		BalanceRuleCacheUtils.putRuleDistributeCache("R1", "k", 3, "v");
		BalanceRuleCacheUtils.putBillRuleListDistributeCache("bill1", "list");
		BalanceRuleCacheUtils.putTableRuleListDistributeCache("tb1", "list2");
		BalanceRuleCacheUtils.putRuleDistributeCache("R1", "null", 3, null);
		assertEquals("v", BalanceRuleCacheUtils.getRuleDistributeCache("R1", "k", 3));
		assertNull(BalanceRuleCacheUtils.getRuleDistributeCache("R1", "k", 4));
		// Entries are scoped to the account, so the same keys miss under another account id; the
		// finally block restores acct1 for the rest of this test and for later tests.
		RequestContext.get().setAccountId("other");
		try {
			assertNull(BalanceRuleCacheUtils.getRuleDistributeCache("R1", "k", 3));
			assertNull(BalanceRuleCacheUtils.getBillRuleListDistributeCache("bill1"));
		} finally {
			RequestContext.get().setAccountId("acct1");
		}
		assertEquals("list", BalanceRuleCacheUtils.getBillRuleListDistributeCache("bill1"));
		// removeBillRuleListDistributeCache takes no key and clears the bill lists.
		BalanceRuleCacheUtils.removeRuleDistributeCache("R1");
		BalanceRuleCacheUtils.removeBillRuleListDistributeCache();
		BalanceRuleCacheUtils.removeTableRuleListDistributeCache("tb1");
		assertNull(BalanceRuleCacheUtils.getRuleDistributeCache("R1", "k", 3));
		assertNull(BalanceRuleCacheUtils.getBillRuleListDistributeCache("bill1"));
		assertNull(BalanceRuleCacheUtils.getTableRuleListDistributeCache("tb1"));
	}

	@Test
	void checkerRefusesNullAndNonBalanceMetadata() {
		// The constructor rejects both a null model and a plain main entity that is not a balance
		// table.
		assertThrows(KDBizException.class, () -> new BalanceTbChecker(null));
		assertThrows(KDBizException.class, () -> new BalanceTbChecker(BalFixtures.meta(new MainEntity(), "x_plain", "t_x")));
	}
}
