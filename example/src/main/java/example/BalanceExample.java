/*
 * Runs the balance feature end to end as a host application would. It defines a material basedata,
 * a stock bill and a realtime balance table, then builds an update rule through the rule editor
 * form and enables it from the rule list. It then saves two bills, audits both, un-audits one, and
 * prints the balance table and the snapshot report. The order matters: the entities must exist
 * before the editor can pick them, and the rule must be enabled before the audit so that auditing
 * moves the balance. Every operation result passes through check, so the run stops at the first
 * failure.
 */
package example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.balance.BalanceEntity;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host: defines a stock bill and a realtime stock balance table, builds an update rule in the rule
 * editor, enables it from the rule list, audits two bills, un-audits one, and shows the snapshot report.
 */
public class BalanceExample {

	public static void main(String[] args) {
		defineEntities();
		String ruleId = createRuleInEditor();
		ListShowParameter rules = new ListShowParameter();
		rules.setBillFormId("bal_balanceupdaterule");
		ListView ruleList = ListView.show(rules);
		// The rule list acts on its selected rows, so the new rule is selected before enable is
		// invoked.
		ruleList.select(ruleId);
		check(ruleList.invokeOperation("enable"));
		System.out.println("Rule " + ruleId + " enabled from the rule list.");

		// Materials are inserted straight into their table, and the generated ids are what the
		// bill rows reference.
		long pen = material("PEN", "Pen");
		long ink = material("INK", "Ink");
		// Each row is material id, lot, quantity text and price text. Lot 2024A of PEN appears on
		// both bills, so both rows land in one balance row keyed by material and lot, while lot
		// 2024B gets its own row.
		long b1 = bill("IN-001", new Object[] { pen, "2024A", "10", "1.50" }, new Object[] { ink, "2024A", "4", "3.00" });
		long b2 = bill("IN-002", new Object[] { pen, "2024A", "5", "1.60" }, new Object[] { pen, "2024B", "7", "1.70" });
		check(OperationServiceHelper.executeOperate("audit", "ex_stockbill", new Object[] { b1, b2 }));
		printBalance("Balance after auditing IN-001 and IN-002:");
		// Un-auditing triggers the rule's rollback operation, which reverses what auditing IN-002
		// added.
		check(OperationServiceHelper.executeOperate("unaudit", "ex_stockbill", new Object[] { b2 }));
		printBalance("Balance after un-auditing IN-002:");

		ReportShowParameter report = new ReportShowParameter();
		report.setFormId("bal_snapshot_report");
		ReportView view = ReportView.show(report);
		// The report filters by the balance table chosen in balancetb_s, and search fills the data
		// read below.
		view.getModel().setValue("balancetb_s", "ex_stockbal");
		view.search();
		System.out.println("Snapshot report of ex_stockbal (newest first):");
		System.out.println("  bill     seq status qty_sp  rule");
		for (Row row : view.getData()) {
			// qty_sp is the amount each bill entry recorded in the snapshot. Stripping trailing
			// zeros prints 10.0000 as 10.
			System.out.printf("  %-8s %3s %-6s %6s  %s%n", row.getString("billno"), row.get("entryseq"), row.getString("status"),
					row.getBigDecimal("qty_sp").stripTrailingZeros().toPlainString(), row.getString("updaterulename"));
		}
	}

	/**
	 * The column name is the key prefixed with f, so key qty maps to column fqty. The biz data
	 * type (dim, occ, cover, aux or null) marks the field's role in a balance table.
	 */
	private static <F extends Field<?>> F field(F f, String key, String name, String bizType) {
		f.setKey(key);
		f.setFieldName("f" + key);
		f.setName(new LocaleString(name));
		f.setBizDataType(bizType);
		return f;
	}

	/**
	 * The table name is t_ plus the entity number, so ex_material becomes t_ex_material. The raw
	 * SQL in material and printBalance relies on these names.
	 */
	private static EntityMetadata entity(MainEntity root, String number, String name, Field<?>... fields) {
		root.setKey(number);
		root.setName(new LocaleString(name));
		root.setTableName("t_" + number);
		for (Field<?> f : fields) {
			root.getItems().add(f);
		}
		EntityMetadata meta = new EntityMetadata();
		meta.setRootEntity(root);
		return meta;
	}

	/**
	 * The model type tells the saved form which kind of form it is: basedata, bill or balance.
	 */
	private static void save(EntityMetadata meta, String modelType) {
		FormMetadata form = new FormMetadata();
		form.setModelType(modelType);
		MetadataWriter.saveForm(form, meta);
	}

	/**
	 * A basedata field referencing ex_material, so bill and balance rows store a material id.
	 */
	private static BasedataField material(String key, String name, String bizType) {
		BasedataField f = field(new BasedataField(), key, name, bizType);
		f.setBaseEntityId("ex_material");
		return f;
	}

	/** The material basedata, the stock bill (entry: material, lot, qty, price) and the stock balance table. */
	private static void defineEntities() {
		// ex_material needs only number and name, which become the fnumber and fname columns
		// written by the insert below.
		save(entity(new MainEntity(), "ex_material", "物料", field(new TextField(), "number", "编码", null),
				field(new TextField(), "name", "名称", null)), "BaseFormModel");

		BillEntity bill = new BillEntity();
		// Names the field that holds the bill number; the billno text field itself is added to the
		// root in the next step.
		bill.setBillNo("billno");
		EntityMetadata billMeta = entity(bill, "ex_stockbill", "入库单", field(new TextField(), "billno", "单据编号", null));
		EntryEntity entry = new EntryEntity();
		entry.setKey("billentry");
		entry.setName(new LocaleString("明细"));
		// Entry rows get their own table, apart from t_ex_stockbill.
		entry.setTableName("t_ex_stockbill_e");
		entry.getItems().add(material("material", "物料", null));
		entry.getItems().add(field(new TextField(), "lot", "批号", null));
		entry.getItems().add(field(new DecimalField(), "qty", "数量", null));
		entry.getItems().add(field(new DecimalField(), "price", "单价", null));
		bill.getItems().add(entry);
		List<Map<String, Object>> ops = new ArrayList<>();
		// Each operation uses its key as its type too. Audit and unaudit are the two operations
		// the rule later hooks.
		for (String[] op : new String[][] { { "save", "保存" }, { "audit", "审核" }, { "unaudit", "反审核" } }) {
			Map<String, Object> m = new HashMap<>();
			m.put("key", op[0]);
			m.put("type", op[0]);
			m.put("name", Map.of("zh_CN", op[1]));
			ops.add(m);
		}
		billMeta.setOperations(ops);
		save(billMeta, "BillFormModel");

		// keycol is the aux column, material and lot are the dimensions, qty is the occ column and
		// price the cover column.
		save(entity(new BalanceEntity(), "ex_stockbal", "库存余额", field(new TextField(), "keycol", "维度", "aux"),
				material("material", "物料", "dim"), field(new TextField(), "lot", "批号", "dim"),
				field(new DecimalField(), "qty", "数量", "occ"), field(new DecimalField(), "price", "最新单价", "cover")),
				"BalanceFormModel");
		System.out.println("Defined bill ex_stockbill and realtime balance table ex_stockbal (snapshot t_ex_stockbal_sp).");
	}

	/** Fills the rule editor as a user would and saves; returns the new rule's id. */
	private static String createRuleInEditor() {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bal_balanceupdateruleedit");
		FormView editor = FormView.show(p);
		IDataModel model = editor.getModel();
		// Choosing the balance table and the bill fills the dimension and occ entries with one row
		// per balance column, and pick then walks those rows.
		model.setValue("bal", "ex_stockbal");
		model.setValue("bill", "ex_stockbill");
		// Audit applies the rule and unaudit rolls it back.
		model.setValue("update", "audit");
		model.setValue("rollback", "unaudit");
		pick(editor, "dimentry", "dimbalcol", "dimbillcolname");
		pick(editor, "occentry", "occbalcol", "occbillcolname");
		check(editor.invokeOperation("save"));
		// The id is read after the save, once the data entity carries the stored rule's id.
		String id = model.getDataEntity().getString("id");
		System.out.println("Rule " + id + " saved from the editor: ex_stockbill.audit/unaudit -> ex_stockbal"
				+ " (material, lot, qty, price from the same bill fields).");
		return id;
	}

	/** For each row of an entry, clicks the source-field picker and picks the bill field of the same name. */
	private static void pick(FormView editor, String entry, String balCol, String clickKey) {
		IDataModel model = editor.getModel();
		for (int row = 0; row < model.getEntryRowCount(entry); row++) {
			// The picker writes into the current row, so the row is made current before the click.
			model.setEntryCurrentRowIndex(entry, row);
			editor.click(clickKey);
			List<FormShowParameter> shown = editor.getShownForms();
			// The picker is the newest shown form. Closing it with the balance column's own key
			// picks the bill field of that name, which works because the bill uses the same keys
			// as the balance table.
			editor.closeChildForm(shown.get(shown.size() - 1), model.getValue(balCol, row));
		}
	}

	private static long material(String number, String name) {
		long id = DB.genGlobalLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_ex_material (fid, fnumber, fname) VALUES (?, ?, ?)", new Object[] { id, number, name });
		return id;
	}

	private static long bill(String billNo, Object[]... rows) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ex_stockbill");
		bill.set("billno", billNo);
		StringBuilder text = new StringBuilder("Bill " + billNo + ":");
		for (Object[] r : rows) {
			// addNew appends a row to billentry and returns it for filling.
			DynamicObject e = bill.getDynamicObjectCollection("billentry").addNew();
			e.set("material", r[0]);
			e.set("lot", r[1]);
			// Quantity and price arrive as strings so BigDecimal keeps their exact scale; for
			// example, "1.50" stays 1.50.
			e.set("qty", new BigDecimal((String) r[2]));
			e.set("price", new BigDecimal((String) r[3]));
			// Reads the number through the material reference just set by id, used only for the
			// printed line.
			text.append(String.format(" [%s lot %s qty %s price %s]", e.getDynamicObject("material").getString("number"), r[1], r[2], r[3]));
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		System.out.println(text);
		// The primary key is present once the save has run.
		return (Long) bill.getPkValue();
	}

	private static void printBalance(String title) {
		System.out.println(title);
		// Joins the material table so numbers are printed instead of ids, sorted by material
		// number and then lot.
		DB.query(DBRoute.of("sys"), "SELECT m.fnumber, b.flot, b.fqty, b.fprice FROM t_ex_stockbal b JOIN t_ex_material m ON m.fid = b.fmaterial"
				+ " ORDER BY m.fnumber, b.flot", null, rs -> {
					while (rs.next()) {
						// stripTrailingZeros alone would turn 10.0000 into 1E+1; toPlainString
						// prints it as 10.
						System.out.printf("  %-4s lot %s  qty %6s  price %s%n", rs.getString(1), rs.getString(2),
								rs.getBigDecimal(3).stripTrailingZeros().toPlainString(), rs.getBigDecimal(4).stripTrailingZeros().toPlainString());
					}
					return null;
				});
	}

	/**
	 * Turns a failed operation into an exception that carries its message.
	 */
	private static void check(OperationResult result) {
		if (!result.isSuccess()) {
			throw new IllegalStateException(result.getMessage());
		}
	}
}
