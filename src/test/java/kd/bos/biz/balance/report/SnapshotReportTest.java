/*
 * Builds balance snapshots once, then checks every place they are shown. That covers the snapshot
 * report with its filters and ordering, the showdetail button on realtime and period balance
 * lists, the snapquery operation on a bill list and a bill form, and the snapquery parameter
 * editor. updateTwoBills saves bill_sn with a snapquery operation. It adds a realtime table
 * bal_sn, fed by audit and rolled back by unaudit, and a period table bal_snp, fed by submit. The
 * ids it stores in static fields are read by the tests. bill creates bills, rows flattens report
 * data to strings, and report opens the report.
 */
package kd.bos.biz.balance.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.balance.BalFixtures;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SnapshotReportTest {
	/**
	 * The bill and material ids are set once in updateTwoBills and shared by the tests. m2
	 * identifies the balance row fed only by S1's second entry.
	 */
	static long b1;
	static long b2;
	static long m2;
	static BalanceUpdateRuleMetadata rule;

	@BeforeAll
	static void updateTwoBills() {
		List<Map<String, Object>> ops = BalFixtures.billOperations();
		Map<String, Object> snap = new HashMap<>();
		snap.put("key", "snapquery");
		snap.put("type", "donothing");
		snap.put("class", "kd.bos.biz.balance.op.SnapQuery");
		// The operation parameter is itself a JSON string naming the balance table and the bill
		// entry to query.
		snap.put("parameter", Map.of("parameter", "{\"balancetb\":\"bal_sn\",\"entrys\":\"billentry\"}"));
		ops.add(snap);
		// bill() saves the metadata itself, so its return value is not needed here.
		BalFixtures.bill("bill_sn", ops);
		BalFixtures.saveBalance(BalFixtures.realtime("bal_sn"));
		// Maps material to material and qty to qty, so each bill entry adds its qty to the balance
		// row of its material.
		rule = BalFixtures.rule("bill_sn", "bal_sn", "audit", "unaudit", "material", "material", "qty", "qty");
		BalanceUpdateRuleWriter.save(rule);
		long m = BalFixtures.newMaterial("SN1");
		m2 = BalFixtures.newMaterial("SN2");
		// S1 has one entry for each material, and S2 has two entries for the first one; every
		// entry has qty 10.
		b1 = bill("S1", m, m2);
		b2 = bill("S2", m, m);
		// After both bills are audited and S2 is unaudited, the report shows S1's two rows with
		// status A and S2's two rows with status B.
		assertTrue(OperationServiceHelper.executeOperate("audit", "bill_sn", new Object[] { b1, b2 }).isSuccess());
		assertTrue(OperationServiceHelper.executeOperate("unaudit", "bill_sn", new Object[] { b2 }).isSuccess());
		BalFixtures.saveBalance(BalFixtures.period("bal_snp"));
		// The period rule has no rollback operation and feeds qty_in from the entry qty. Only S1
		// is submitted, so only S1 reaches bal_snp.
		BalanceUpdateRuleMetadata period = BalFixtures.rule("bill_sn", "bal_snp", "submit", null, "material", "material", "qty_in", "qty");
		period.getRuleElement().setPeriodFilterType("3");
		BalanceUpdateRuleWriter.save(period);
		assertTrue(OperationServiceHelper.executeOperate("submit", "bill_sn", new Object[] { b1 }).isSuccess());
	}

	/**
	 * Saves a bill with one entry per material id, each with qty 10, and returns the generated
	 * primary key.
	 */
	static long bill(String no, long... materials) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bill_sn");
		bill.set("billno", no);
		for (long m : materials) {
			DynamicObject e = bill.getDynamicObjectCollection("billentry").addNew();
			e.set("material", m);
			e.set("qty", BigDecimal.TEN);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return (Long) bill.getPkValue();
	}

	/**
	 * Flattens each report row to the chosen columns joined by "|". BigDecimals lose trailing
	 * zeros, so a stored 10.00 compares as 10.
	 */
	static List<String> rows(ReportView view, String... cols) {
		List<String> out = new ArrayList<>();
		for (Row row : view.getData()) {
			List<String> vals = new ArrayList<>();
			for (String c : cols) {
				Object v = row.get(c);
				vals.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
			}
			out.add(String.join("|", vals));
		}
		return out;
	}

	/**
	 * A null parameter opens the report on its own; otherwise it opens with the parameter that a
	 * list or form produced.
	 */
	static ReportView report(ReportShowParameter p) {
		if (p == null) {
			p = new ReportShowParameter();
			p.setFormId("bal_snapshot_report");
		}
		return ReportView.show(p);
	}

	@Test
	void reportListsSnapshotRowsNewestFirstWithFilters() {
		ReportView view = report(null);
		// Searching without a balance table is refused, posts a notification and leaves the data
		// null.
		assertFalse(view.search());
		assertEquals(List.of("请指定余额表后再查询"), view.getNotifications());
		assertNull(view.getData());

		view.getModel().setValue("balancetb_s", "bal_sn");
		assertTrue(view.search());
		List<String> all = rows(view, "billno", "entryseq", "status", "qty_sp");
		// Sorted before comparing because the report orders rows by id, not by bill number.
		assertEquals(List.of("S1|1|A|10", "S1|2|A|10", "S2|1|B|10", "S2|2|B|10"), all.stream().sorted().collect(Collectors.toList()));
		List<String> ids = rows(view, "id");
		// The ids must already be in descending numeric order, newest first.
		assertEquals(ids.stream().sorted((a, b) -> Long.compare(Long.parseLong(b), Long.parseLong(a))).collect(Collectors.toList()), ids);
		assertEquals(rule.getNumber() + "|余额更新规则", rows(view, "updaterulenumber", "updaterulename").get(0));
		List<String> captions = view.getColumns().stream().map(c -> ((ReportColumn) c).getFieldKey() + ":" + ((ReportColumn) c).getCaption())
				.collect(Collectors.toList());
		// Each snapshot column takes the caption of its balance field. qty appears under key
		// qty_sp, and price keeps its own key.
		assertTrue(captions.containsAll(List.of("qty_sp:qty名", "price:price名")), captions.toString());

		view.getModel().setValue("status_s", "A");
		assertTrue(view.search());
		assertEquals(List.of("S1", "S1"), rows(view, "billno"));
		// The bill number is entered with spaces around it, yet still matches S1. Together with
		// entry 2, isnew 1 and update type 1, only one row matches; switching isnew to 0 then
		// matches none.
		view.getModel().setValue("billno_s", " S1 ");
		view.getModel().setValue("entryseq_s", 2);
		view.getModel().setValue("isnew_s", "1");
		view.getModel().setValue("updatetype_s", "1");
		assertTrue(view.search());
		assertEquals(List.of("S1|2|A"), rows(view, "billno", "entryseq", "status"));
		view.getModel().setValue("isnew_s", "0");
		assertTrue(view.search());
		assertEquals(List.of(), rows(view, "billno"));
	}

	@Test
	void balanceListShowsTheSnapshotOfOneSelectedRow() {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId("bal_sn");
		ListView list = ListView.show(p);
		// bal_sn holds one row per material, so the two materials give two rows.
		assertEquals(2, list.getRows().size());
		// showdetail needs exactly one selected row. Both an empty selection and a two-row
		// selection give the same message and open no form.
		list.select();
		list.itemClick("showdetail");
		list.select(list.getRows().get(0).get("id"), list.getRows().get(1).get("id"));
		list.itemClick("showdetail");
		assertEquals(List.of("必须选择一条记录", "必须选择一条记录"), list.getNotifications());
		assertTrue(list.getShownForms().isEmpty());

		// The m2 row was fed only by S1's second entry, so its report shows that single entry, and
		// the balance table selector is hidden.
		DynamicObject second = list.getRows().stream().filter(r -> ((Number) r.get("material")).longValue() == m2).findFirst().get();
		list.select(second.get("id"));
		list.itemClick("showdetail");
		ReportView view = report((ReportShowParameter) list.getShownForms().get(0));
		assertFalse(view.isVisible("balancetb_s"));
		assertTrue(view.search());
		assertEquals(List.of("S1|2"), rows(view, "billno", "entryseq"));
	}

	@Test
	void periodBalanceRowShowsItsSnapshot() {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId("bal_snp");
		ListView list = ListView.show(p);
		list.select(list.getRows().stream().filter(r -> ((Number) r.get("material")).longValue() == m2).findFirst().get().get("id"));
		list.itemClick("showdetail");
		ReportView view = report((ReportShowParameter) list.getShownForms().get(0));
		assertTrue(view.search());
		// The period snapshot shows qty_in_sp as 10 from S1's second entry, with period 0.
		assertEquals(List.of("S1|2|10|0"), rows(view, "billno", "entryseq", "qty_in_sp", "period"));
	}

	@Test
	void snapQueryOpensTheReportForSelectedBillsOrEntries() {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId("bill_sn");
		ListView list = ListView.show(p);
		// Selecting both bills lists all four of their entries.
		list.select(b1, b2);
		assertTrue(list.invokeOperation("snapquery").isSuccess());
		ReportView view = report((ReportShowParameter) list.getShownForms().get(0));
		assertTrue(view.search());
		assertEquals(4, rows(view, "billno").size());
		// A selection of 101 ids makes the operation throw KDBizException.
		Object[] many = new Object[101];
		java.util.Arrays.fill(many, b1);
		list.select(many);
		assertThrows(KDBizException.class, () -> list.invokeOperation("snapquery"));

		BaseShowParameter bp = new BaseShowParameter();
		bp.setFormId("bill_sn");
		bp.setPkId(b1);
		FormView form = FormView.show(bp);
		((EntryGrid) form.getControl("billentry")).selectRows(1);
		form.invokeOperation("snapquery");
		view = report((ReportShowParameter) form.getShownForms().get(0));
		assertTrue(view.search());
		assertEquals(List.of("S1|2"), rows(view, "billno", "entryseq"));
	}

	@Test
	void parameterEditorKeepsTheEntryAndRequiresABalanceTable() {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bal_snapqueryparam");
		p.setCustomParam("entitynumber", "bill_sn");
		p.setCustomParam("parameter", "{\"balancetb\":\"bal_sn\",\"entrys\":\"billentry\"}");
		FormView view = FormView.show(p);
		// The entry combo lists bill_sn's only entry. OK returns the parameter as a JSON string,
		// and clearing the balance table makes OK throw.
		assertEquals(List.of("billentry"), ((kd.bos.form.field.ComboEdit) view.getControl("entrys")).getComboItems().stream()
				.map(kd.bos.form.field.ComboItem::getValue).collect(Collectors.toList()));
		view.click("btnok");
		assertEquals(Map.of("balancetb", "bal_sn", "entrys", "billentry"),
				kd.bos.dataentity.serialization.SerializationUtils.fromJsonString((String) view.getReturnData(), Map.class));
		view.getModel().setValue("balancetb", null);
		assertThrows(KDBizException.class, () -> view.click("btnok"));
	}
}
