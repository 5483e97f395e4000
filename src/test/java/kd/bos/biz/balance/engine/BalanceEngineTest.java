/*
 * Exercises the balance update engine against real tables. Each test defines a bill and balance
 * tables through the fixtures, saves update rules, runs bill operations and then reads the
 * balance, snapshot and log tables with plain SQL. Static helpers build bills, run operations by
 * id, and flatten query results into strings like a|b|c so that expectations can be written as
 * lists. The materials m1 and m2 are shared by all tests, and RecordingPlugin's static event list
 * is shared state that a test clears before asserting on it.
 */
package kd.bos.biz.balance.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.biz.balance.task.DeleteBalanceLogTask;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.balance.BalFixtures;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.balance.policy.BalanceSortCol;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BalanceEngineTest {
	static long m1;
	static long m2;

	@BeforeAll
	static void setUp() {
		// The check on bill_eng keeps the bill and the materials from being created twice once the
		// fixture exists.
		if (kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType("bill_eng") == null) {
			BalFixtures.bill("bill_eng", BalFixtures.billOperations());
			m1 = BalFixtures.newMaterial("M1");
			m2 = BalFixtures.newMaterial("M2");
		}
	}

	/** A saved bill whose entry rows are (material, lot, qty, price). */
	static long bill(String billNo, Object[]... rows) {
		return bill("bill_eng", billNo, rows);
	}

	static long bill(String entity, String billNo, Object[]... rows) {
		// Defines the bill entity on first use, so each test can name its own bill.
		if (kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType(entity) == null) {
			BalFixtures.bill(entity, BalFixtures.billOperations());
		}
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.set("billno", billNo);
		// Every bill gets year 2024 and month 5, which the period tests read as period 202405.
		bill.set("year", 2024);
		bill.set("month", 5);
		for (Object[] r : rows) {
			DynamicObject e = bill.getDynamicObjectCollection("billentry").addNew();
			e.set("material", r[0]);
			e.set("lot", r[1]);
			// toString lets rows pass ints or doubles; for example, 2.5 becomes BigDecimal 2.5.
			e.set("qty", new BigDecimal(r[2].toString()));
			e.set("price", new BigDecimal(r[3].toString()));
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return (Long) bill.getPkValue();
	}

	static List<String> rows(String sql) {
		return DB.query(DBRoute.of("sys"), sql, null, rs -> {
			List<String> list = new ArrayList<>();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object v = rs.getObject(i);
					// Decimals are normalized so that 14.0000 compares as 14, and a SQL null
					// prints as null.
					sb.append(i > 1 ? "|" : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
				}
				list.add(sb.toString());
			}
			return list;
		});
	}

	static OperationResult run(String op, long... ids) {
		return run("bill_eng", op, ids);
	}

	static OperationResult run(String entity, String op, long... ids) {
		// Copies the primitive ids into the Object array that executeOperate takes.
		Object[] pks = new Object[ids.length];
		for (int i = 0; i < ids.length; i++) {
			pks[i] = ids[i];
		}
		return OperationServiceHelper.executeOperate(op, entity, pks);
	}

	@Test
	void realtimeFullMatchAddsAndRollsBack() {
		RecordingPlugin.EVENTS.clear();
		BalFixtures.saveBalance(BalFixtures.realtime("bal_eng_rt"));
		BalanceUpdateRuleMetadata rule = BalFixtures.rule("bill_eng", "bal_eng_rt", "audit", "unaudit",
				"material", "material", "lot", "lot", "qty", "qty", "price", "price");
		BalanceUpdateRuleWriter.save(rule);
		// Audit adds per material and lot: m1 L1 reaches 10 + 4 = 14 at price 2, and m2 L1 holds 5
		// at price 3, so ordering by quantity gives 5 then 14.
		long b1 = bill("B1", new Object[] { m1, "L1", 10, 2 }, new Object[] { m2, "L1", 5, 3 });
		long b2 = bill("B2", new Object[] { m1, "L1", 4, 7 });
		OperationResult result = run("audit", b1, b2);
		assertTrue(result.isSuccess(), result.getMessage());
		String sql = "SELECT fmaterial, flot, fqty, fprice FROM t_bal_eng_rt ORDER BY fqty";
		assertEquals(List.of(m2 + "|L1|5|3", m1 + "|L1|14|2"), rows(sql));
		// One active snapshot row per audited entry row: two from B1 and one from B2.
		assertEquals(3, rows("SELECT fid FROM t_bal_eng_rt_sp WHERE fstatus = 'A'").size());
		// Un-auditing B2 takes its 4 back out, leaving m1 at 10.
		assertTrue(run("unaudit", b2).isSuccess());
		assertEquals(List.of(m2 + "|L1|5|3", m1 + "|L1|10|2"), rows(sql));
		// Each run writes one log header with result 1 and one detail row.
		assertEquals(List.of("audit|1|1", "unaudit|1|1"), rows("SELECT h.fop, h.fresult, COUNT(*) FROM t_bal_balance_log h JOIN t_bal_balance_log_d d ON d.fid = h.fid WHERE h.fbillname = 'bill_eng' GROUP BY h.fid, h.fop, h.fresult ORDER BY h.fop"));
		// A rollback fires beforeRollback, beforeJoinUpdate and afterRollback, but no
		// beforeUpdate. The afterUpdate list is sorted as strings, so 14 precedes 5.
		assertEquals(List.of("beforeUpdate:audit", "beforeJoinUpdate", "afterUpdate:[14, 5]", "beforeRollback", "beforeJoinUpdate", "afterRollback"),
				RecordingPlugin.EVENTS);
	}

	@Test
	void realtimePartialMatchDeductsInSortOrderAndRefusesTooMuch() {
		BalFixtures.bill("bill_pm", BalFixtures.billOperations());
		BalFixtures.saveBalance(BalFixtures.realtime("bal_pm"));
		BalanceUpdateRuleWriter.save(BalFixtures.rule("bill_pm", "bal_pm", "audit", "unaudit",
				"material", "material", "lot", "lot", "qty", "qty", "price", "price"));
		// The deducting rule leaves lot unmapped, so a bill row matches every lot of its material.
		BalanceUpdateRuleMetadata deduct = BalFixtures.rule("bill_pm", "bal_pm", "submit", "unsubmit",
				"material", "material", "lot", null, "qty", "qty");
		// Update type 1 makes the rule deduct from the matching rows.
		deduct.getRuleElement().setUpdateType("1");
		BalanceSortCol sort = new BalanceSortCol();
		sort.setCol("price");
		// Sort type 0 on price takes higher prices first, as the result below shows.
		sort.setSortType("0");
		deduct.getRuleElement().getSortEntryRows().add(sort);
		BalanceUpdateRuleWriter.save(deduct);

		assertTrue(run("bill_pm", "audit", bill("bill_pm", "P1", new Object[] { m1, "L1", 10, 2 }, new Object[] { m1, "L2", 5, 3 })).isSuccess());
		// D1 takes 12 from m1: first 5 from L2 (price 3), then the remaining 7 from L1 (price 2).
		// That leaves L1 at 3 and L2 at 0.
		long d1 = bill("bill_pm", "D1", new Object[] { m1, "", 12, 0 });
		OperationResult result = run("bill_pm", "submit", d1);
		assertTrue(result.isSuccess(), result.getMessage());
		String sql = "SELECT flot, fqty FROM t_bal_pm ORDER BY flot";
		assertEquals(List.of("L1|3", "L2|0"), rows(sql));
		// The snapshot records the deduction per balance row as negative quantities.
		assertEquals(List.of("L1|-7", "L2|-5"), rows("SELECT b.flot, s.fqty_sp FROM t_bal_pm_sp s JOIN t_bal_pm b ON b.fkeycol = s.fkeycol WHERE s.fbillid = " + d1 + " ORDER BY b.flot"));

		// 100 exceeds the 3 left, so the submit fails with the shortage message and the balance
		// stays unchanged.
		OperationResult tooMuch = run("bill_pm", "submit", bill("bill_pm", "D2", new Object[] { m1, "", 100, 0 }));
		assertFalse(tooMuch.isSuccess());
		assertEquals("余额数量不足，没有足够的余额记录可扣减", tooMuch.getMessage());
		assertEquals(List.of("L1|3", "L2|0"), rows(sql));
		// Unsubmit restores both rows: L1 goes from 3 to 3 + 7 = 10 and L2 from 0 to 0 + 5 = 5.
		assertTrue(run("bill_pm", "unsubmit", d1).isSuccess());
		assertEquals(List.of("L1|10", "L2|5"), rows(sql));
	}

	private static BalanceUpdateRuleMetadata periodRule(String balance, String op, String policy) {
		// Saves a period balance table and a rule that maps qty into qty_in under the given
		// policy. The period basedata field is set only for policy 2; the business date, year and
		// month fields are always set.
		BalFixtures.saveBalance(BalFixtures.period(balance));
		BalanceUpdateRuleMetadata rule = BalFixtures.rule("bill_pd", balance, op, null, "material", "material", "qty_in", "qty");
		rule.getRuleElement().setPeriodFilterType(policy);
		rule.getRuleElement().setPeriodQtyType("2");
		rule.getRuleElement().setBizDateField("bizdate");
		rule.getRuleElement().setPeriodField("2".equals(policy) ? "period" : null);
		rule.getRuleElement().setYearField("year");
		rule.getRuleElement().setMonthField("month");
		BalanceUpdateRuleWriter.save(rule);
		return rule;
	}

	@Test
	void periodTablesKeepOneRowPerKeyAndPeriodUnderEachPolicy() throws Exception {
		BalFixtures.bill("bill_pd", BalFixtures.billOperations());
		// Each policy gets its own table and operation, so each operation below triggers only the
		// rule of one table.
		periodRule("bal_pd0", "audit", "0");
		periodRule("bal_pd1", "submit", "1");
		periodRule("bal_pd2", "unaudit", "2");
		periodRule("bal_pd3", "unsubmit", "3");
		long period = DB.genGlobalLongId();
		// A period basedata row for year 2023 and month 11, read under policy 2.
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_bd_period_t (fid, fnumber, fyear, fmonth) VALUES (?, '2023-11', 2023, 11)",
				new Object[] { period });

		long may = bill("bill_pd", "PD1", new Object[] { m1, "", 10, 0 });
		// PD1 keeps year 2024 and month 5 but gets business date 2024-02-17 and the 2023-11
		// period, so each policy yields a different period.
		DB.execute(DBRoute.of("sys"), "UPDATE t_bill_pd SET fbizdate = ?, fperiod = ? WHERE fid = ?",
				new Object[] { new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-02-17"), period, may });
		long march = bill("bill_pd", "PD2", new Object[] { m1, "", 2.5, 0 }); // a decimal in is kept, not rounded
		DB.execute(DBRoute.of("sys"), "UPDATE t_bill_pd SET fmonth = 3 WHERE fid = ?", new Object[] { march });
		for (String op : new String[] { "audit", "submit", "unaudit", "unsubmit" }) {
			OperationResult result = run("bill_pd", op, may);
			assertTrue(result.isSuccess(), op + ": " + result.getMessage());
		}
		assertTrue(run("bill_pd", "audit", march).isSuccess());

		String cols = "SELECT fperiod, fendperiod, fqty, fqty_in, fqty_out, fqty_bal, fqty_yearin FROM ";
		// Policy 0 reads year and month. PD2 (month 3) makes period 202403 with 2.5 in, closed at
		// 202405, where PD1's row opens with the 2.5 carried over and balances 2.5 + 10 = 12.5.
		// The latest row ends at 999999.
		assertEquals(List.of("202403|202405|0|2.5|0|2.5|12.5", "202405|999999|2.5|10|0|12.5|12.5"), rows(cols + "t_bal_pd0 ORDER BY fperiod"));
		// Policy 1 reads the business date (202402), policy 2 the period basedata (202311), and
		// policy 3 puts everything into period 0.
		assertEquals(List.of("202402|999999|0|10|0|10|10"), rows(cols + "t_bal_pd1"));
		assertEquals(List.of("202311|999999|0|10|0|10|10"), rows(cols + "t_bal_pd2"));
		assertEquals(List.of("0|999999|0|10|0|10|10"), rows(cols + "t_bal_pd3"));
	}

	@Test
	void reUpdateReKeyAndRuleLookups() {
		BalFixtures.saveBalance(BalFixtures.realtime("bal_re"));
		BalanceUpdateRuleWriter.save(BalFixtures.rule("bill_re", "bal_re", "audit", "unaudit", "material", "material", "lot", "lot", "qty", "qty"));
		long b = bill("bill_re", "R1", new Object[] { m1, "L1", 10, 0 });
		assertTrue(run("bill_re", "audit", b).isSuccess());
		// Changes the source quantity from 10 to 6 directly in the bill table, bypassing the
		// engine.
		DB.execute(DBRoute.of("sys"), "UPDATE t_bill_re_e SET fqty = 6 WHERE fid = ?", new Object[] { b });

		assertEquals(1, BalanceUpdateManager.loadUpdateRule("bal_re").size());
		UpdateRule rule = UpdateRuleCache.getUpdateRule("bal_re", "bill_re").get(0);
		assertEquals("bal_re", rule.getBalanceNo());
		// Re-updating recalculates from the bill, so the balance becomes 6, not 10 or 16.
		BalanceUpdateManager.doReUpdate(new HashSet<>(List.of(b)), rule);
		assertEquals(List.of("6"), rows("SELECT fqty FROM t_bal_re"));

		String key = rows("SELECT fkeycol FROM t_bal_re").get(0);
		// Replaces every key and adds a second balance row and a snapshot row under key dup for
		// the same material and lot.
		DB.execute(DBRoute.of("sys"), "UPDATE t_bal_re SET fkeycol = 'stale'", null);
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_bal_re (fid, fkeycol, fmaterial, flot, fqty) VALUES (?, 'dup', ?, 'L1', 1)",
				new Object[] { DB.genGlobalLongId(), m1 });
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_bal_re_sp (fid, fkeycol, fqty_sp) VALUES (?, 'dup', 1)", new Object[] { DB.genGlobalLongId() });
		// Recalculating keys must restore the original key, leaving one balance row and only that
		// key in the snapshot.
		BalanceUpdateManager.doReCalKey("bal_re");
		assertEquals(List.of(key), rows("SELECT fkeycol FROM t_bal_re"));
		assertEquals(List.of(key), rows("SELECT DISTINCT fkeycol FROM t_bal_re_sp"));
	}

	@Test
	void dataFilterLimitsRowsAndAFailingRuleUndoesTheOthers() {
		BalFixtures.saveBalance(BalFixtures.realtime("bal_df"));
		BalFixtures.saveBalance(BalFixtures.realtime("bal_df2"));
		BalanceUpdateRuleMetadata filtered = BalFixtures.rule("bill_df", "bal_df", "audit", "unaudit", "material", "material", "lot", "lot", "qty", "qty");
		SimpleFilterRow onlyL1 = new SimpleFilterRow();
		onlyL1.setFieldName("lot");
		onlyL1.setCompareType("=");
		onlyL1.setValue("L1");
		FilterCondition fc = new FilterCondition();
		fc.setFilterRow(List.of(onlyL1));
		BalanceCondition condition = new BalanceCondition();
		condition.setFilterCondition(fc);
		// The condition admits only bill rows whose lot is L1.
		filtered.getRuleElement().getDfPolicy().setBalanceCondition(condition);
		BalanceUpdateRuleWriter.save(filtered);
		long b = bill("bill_df", "F1", new Object[] { m1, "L1", 3, 0 }, new Object[] { m1, "L2", 8, 0 });
		assertTrue(run("bill_df", "audit", b).isSuccess());
		// F1's L2 row (quantity 8) is filtered out, so only L1|3 is stored.
		assertEquals(List.of("L1|3"), rows("SELECT flot, fqty FROM t_bal_df"));

		// Two submit rules now act on the same bill: one adds to bal_df, and the other deducts
		// from the empty bal_df2.
		BalanceUpdateRuleWriter.save(BalFixtures.rule("bill_df", "bal_df", "submit", null, "material", "material", "lot", "lot", "qty", "qty"));
		BalanceUpdateRuleMetadata deduct = BalFixtures.rule("bill_df", "bal_df2", "submit", null, "material", "material", "lot", null, "qty", "qty");
		deduct.getRuleElement().setUpdateType("1");
		BalanceUpdateRuleWriter.save(deduct);
		// The deduction finds no balance and fails, and the other rule's addition is undone with
		// it. bal_df still shows only its audited L1 3, and bal_df2 holds no non-zero row.
		OperationResult failed = run("bill_df", "submit", b);
		assertFalse(failed.isSuccess());
		assertEquals(List.of("L1|3"), rows("SELECT flot, fqty FROM t_bal_df WHERE fqty <> 0"));
		assertEquals(List.of(), rows("SELECT fqty FROM t_bal_df2 WHERE fqty <> 0"));
	}

	@Test
	void logTaskDeletesLogsOlderThanTheHoldDays() {
		long b = bill("bill_log", "G1", new Object[] { m1, "L1", 1, 0 });
		BalFixtures.saveBalance(BalFixtures.realtime("bal_log"));
		BalanceUpdateRuleWriter.save(BalFixtures.rule("bill_log", "bal_log", "audit", "unaudit", "material", "material", "qty", "qty"));
		// Audit, unaudit and audit write three log headers.
		for (int i = 0; i < 3; i++) {
			assertTrue(run("bill_log", i % 2 == 0 ? "audit" : "unaudit", b).isSuccess());
		}
		List<String> ids = rows("SELECT fid FROM t_bal_balance_log WHERE fbillname = 'bill_log' ORDER BY fid");
		// The long literal keeps the product in range: 30 days is 2,592,000,000 ms, above the int
		// maximum of 2,147,483,647.
		long day = 24L * 3600 * 1000;
		// The three logs are back-dated by 30, 12 and 5 days, in id order.
		int[] ages = { 30, 12, 5 };
		for (int i = 0; i < 3; i++) {
			DB.execute(DBRoute.of("sys"), "UPDATE t_bal_balance_log SET fstart = ? WHERE fid = ?",
					new Object[] { new java.util.Date(System.currentTimeMillis() - ages[i] * day), Long.valueOf(ids.get(i)) });
		}
		String left = "SELECT COUNT(*) FROM t_bal_balance_log WHERE fbillname = 'bill_log'";
		// A 20-day hold removes only the 30-day log.
		new DeleteBalanceLogTask().execute(RequestContext.get(), Map.of("hold_day", "20"));
		assertEquals(List.of("2"), rows(left));
		// An unparsable hold_day deletes nothing.
		new DeleteBalanceLogTask().execute(RequestContext.get(), Map.of("hold_day", "not a number"));
		assertEquals(List.of("2"), rows(left));
		// A 10-day hold then removes the 12-day log, leaving the 5-day one.
		new DeleteBalanceLogTask().execute(RequestContext.get(), Map.of("hold_day", "10"));
		assertEquals(List.of("1"), rows(left));
		// Detail rows go with their header, so no detail row is left without one.
		assertEquals(List.of(), rows("SELECT d.fid FROM t_bal_balance_log_d d LEFT JOIN t_bal_balance_log h ON h.fid = d.fid WHERE h.fid IS NULL"));
	}
}
