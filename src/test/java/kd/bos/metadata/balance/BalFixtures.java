/*
 * Assembles entity metadata in memory and saves each one with MetadataWriter.saveForm, wrapped in
 * a FormMetadata of the given model type. field and basedata fill in the key, column name, caption
 * and business type, and meta names a root entity and its table. realtime and period build the two
 * balance table shapes, and bill builds a bill with a billentry entry. material and periodEntity
 * register their basedata entities only when these are missing. rule returns an unsaved update
 * rule, and newMaterial inserts a material row directly.
 */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;

/**
 * Builds test entities (bills, basedata, balance tables) and saves them through the host's pipeline.
 */
public class BalFixtures {

	/**
	 * The column name is f plus the key and the caption is the key plus 名. For example, key qty
	 * gives fqty and qty名, and the report test reads that caption back.
	 */
	public static <F extends Field<?>> F field(F field, String key, String bizType) {
		field.setKey(key);
		field.setFieldName("f" + key);
		field.setName(new LocaleString(key + "名"));
		field.setBizDataType(bizType);
		return field;
	}

	/**
	 * The referenced entity must exist when the entity is saved. Callers pass material() or
	 * periodEntity(), which create it on demand.
	 */
	public static BasedataField basedata(String key, String entity, String bizType) {
		BasedataField f = field(new BasedataField(), key, bizType);
		f.setBaseEntityId(entity);
		return f;
	}

	/**
	 * The same string serves as the entity number, the root key and the caption prefix.
	 */
	public static EntityMetadata meta(MainEntity root, String number, String table) {
		root.setKey(number);
		root.setTableName(table);
		root.setName(new LocaleString(number + "名"));
		EntityMetadata meta = new EntityMetadata();
		meta.setRootEntity(root);
		return meta;
	}

	/** A realtime balance table: keycol, material and lot dimensions, qty occ, price cover. */
	public static EntityMetadata realtime(String number) {
		BalanceEntity e = new BalanceEntity();
		EntityMetadata meta = meta(e, number, "t_" + number);
		// Item order is keycol, material, lot, qty, price, and BalanceTBTest relies on price being
		// index 4. The business types aux, dim, occ and cover give each column its role.
		add(e, field(new TextField(), "keycol", "aux"), basedata("material", material(), "dim"),
				field(new TextField(), "lot", "dim"), field(new DecimalField(), "qty", "occ"),
				field(new DecimalField(), "price", "cover"));
		// One plugin is enabled and one is disabled; only the enabled class is expected in
		// BalanceTB's plugin list.
		e.setBalancePlugins().add(new Plugin("kd.bos.biz.balance.engine.RecordingPlugin", true));
		e.setBalancePlugins().add(new Plugin("kd.bos.biz.balance.engine.NoSuchPlugin", false));
		e.getName().setItem("en_US", number + " en");
		return meta;
	}

	/** A period balance table: keycol, material dimension, qty init with in/out/bal/yearin, period and end period. */
	public static EntityMetadata period(String number) {
		BalanceEntity e = new BalanceEntity();
		e.setBalanceType(BalanceEntity.BALANCETYPE_PERIOD);
		EntityMetadata meta = meta(e, number, "t_" + number);
		// Each qty column gets its own role (init, in, out, bal, yearin, yearout). per and endper
		// mark the columns BalanceTB reports as the period and end period columns.
		add(e, field(new TextField(), "keycol", "aux"), basedata("material", material(), "dim"),
				field(new DecimalField(), "qty", "init"), field(new DecimalField(), "qty_in", "in"),
				field(new DecimalField(), "qty_out", "out"), field(new DecimalField(), "qty_bal", "bal"),
				field(new DecimalField(), "qty_yearin", "yearin"), field(new DecimalField(), "qty_yearout", "yearout"),
				field(new IntegerField(), "period", "per"), field(new IntegerField(), "endperiod", "endper"));
		return meta;
	}

	/**
	 * Appends the fields in the given order, which fixes their item indexes.
	 */
	public static void add(Entity<?, ?> entity, Field<?>... fields) {
		for (Field<?> f : fields) {
			entity.getItems().add(f);
		}
	}

	/**
	 * Each listed plugin class is registered as enabled. The model type is passed through as
	 * given; callers use BillFormModel, BaseFormModel or BalanceFormModel.
	 */
	public static void save(EntityMetadata meta, String modelType, String... listPlugins) {
		FormMetadata form = new FormMetadata();
		form.setModelType(modelType);
		for (String p : listPlugins) {
			form.getListPlugins().add(new Plugin(p, true));
		}
		MetadataWriter.saveForm(form, meta);
	}

	/**
	 * Every balance table gets the BalanceTplList list plugin.
	 */
	public static void saveBalance(EntityMetadata meta) {
		save(meta, "BalanceFormModel", "kd.bos.biz.balance.op.BalanceTplList");
	}

	/** The material basedata entity, saved once. */
	public static String material() {
		// Checks for the registered entity type first, so repeated calls across tests save the
		// entity only once.
		if (kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType("bd_material_t") == null) {
			MainEntity e = new MainEntity();
			EntityMetadata meta = meta(e, "bd_material_t", "t_bd_material_t");
			add(e, field(new TextField(), "number", null), field(new TextField(), "name", null));
			save(meta, "BaseFormModel");
		}
		return "bd_material_t";
	}

	/** The period basedata entity (year, month), saved once. */
	public static String periodEntity() {
		if (kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType("bd_period_t") == null) {
			MainEntity e = new MainEntity();
			EntityMetadata meta = meta(e, "bd_period_t", "t_bd_period_t");
			add(e, field(new TextField(), "number", null), field(new IntegerField(), "year", null),
					field(new IntegerField(), "month", null));
			save(meta, "BaseFormModel");
		}
		return "bd_period_t";
	}

	/** A bill: billno, org text, date, period basedata, year/month; entry billentry with material, lot, qty, price. */
	public static EntityMetadata bill(String number, List<java.util.Map<String, Object>> operations) {
		BillEntity e = new BillEntity();
		e.setBillNo("billno");
		EntityMetadata meta = meta(e, number, "t_" + number);
		// period is basedata on bd_period_t, so building any bill also registers that entity.
		add(e, field(new TextField(), "billno", null), field(new DateField(), "bizdate", null),
				basedata("period", periodEntity(), null), field(new IntegerField(), "year", null),
				field(new IntegerField(), "month", null));
		EntryEntity entry = new EntryEntity();
		entry.setKey("billentry");
		entry.setTableName("t_" + number + "_e");
		entry.setName(new LocaleString("明细"));
		add(entry, basedata("material", material(), null), field(new TextField(), "lot", null),
				field(new DecimalField(), "qty", null), field(new DecimalField(), "price", null));
		e.getItems().add(entry);
		// A null operation list becomes an empty one, leaving the bill without operations.
		meta.setOperations(operations == null ? new ArrayList<>() : operations);
		// The bill is saved here already; callers that change it afterwards, such as setting the
		// app id, must save it again.
		save(meta, "BillFormModel");
		return meta;
	}

	/** Operation definitions of a bill: save, audit, unaudit (and delete). */
	public static List<java.util.Map<String, Object>> billOperations() {
		List<java.util.Map<String, Object>> ops = new ArrayList<>();
		// Each row holds key, type and caption; key and type are equal for all seven operations.
		for (String[] op : new String[][] { { "save", "save", "保存" }, { "audit", "audit", "审核" }, { "unaudit", "unaudit", "反审核" },
				{ "delete", "delete", "删除" }, { "new", "new", "新增" },
				{ "submit", "submit", "提交" }, { "unsubmit", "unsubmit", "撤销" } }) {
			// Each definition is copied into a HashMap and the list is an ArrayList, so callers
			// can edit entries or append operations such as snapquery.
			ops.add(new java.util.HashMap<>(java.util.Map.of("key", op[0], "type", op[1], "name", java.util.Map.of("zh_CN", op[2]))));
		}
		return ops;
	}

	/** A saved rule from the bill to the balance table, mapping the given balance columns to bill fields ("0" type) . */
	public static BalanceUpdateRuleMetadata rule(String bill, String balance, String update, String rollback, String... targetSource) {
		// The rule is returned unsaved; callers pass it to BalanceUpdateRuleWriter.save.
		BalanceUpdateRuleMetadata rule = new BalanceUpdateRuleTemplate().CreateBlankRule();
		rule.setIsv(kd.bos.isv.ISVService.getISVInfo().getId());
		BalanceUpdateRuleElement e = rule.getRuleElement();
		e.setSourceEntityNumber(bill);
		e.setBalanceTableNumber(balance);
		e.setUpdate(update);
		e.setRollback(rollback);
		e.setUpdateType("0");
		e.setCustStatus("1");
		// targetSource must alternate balance column and bill field, so it needs an even length.
		// For example, material, material, qty, qty gives two items. A null source gives value
		// type 5 instead of 0.
		for (int i = 0; i < targetSource.length; i += 2) {
			kd.bos.metadata.balance.policy.BalanceFieldMapItem item = new kd.bos.metadata.balance.policy.BalanceFieldMapItem();
			item.setTargetField(targetSource[i]);
			item.setSourceField(targetSource[i + 1]);
			item.setValType(targetSource[i + 1] == null ? "5" : "0");
			e.getFieldMapPolicy().getBalanceFieldMapItems().add(item);
		}
		return rule;
	}

	public static long newMaterial(String number) {
		// The id comes from the global id generator, and the row is written straight to the sys
		// route rather than through an entity save.
		long id = DB.genGlobalLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_bd_material_t (fid, fnumber, fname) VALUES (?, ?, ?)",
				new Object[] { id, number, number });
		return id;
	}
}
