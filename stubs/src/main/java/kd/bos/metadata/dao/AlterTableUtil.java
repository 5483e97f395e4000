// Stand-in for the host platform's AlterTableUtil: creates an entity's main, split, locale and entry tables and adds missing columns.
package kd.bos.metadata.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;

public class AlterTableUtil {

	public boolean createTable(EntityMetadata entityMetadata, Entity<?, ?> entity, boolean useSharding) {
		if (entity.getTableName() == null || entity.getTableName().isBlank()) {
			return false;
		}
		createTables(entity.createEntityType(), null);
		return true;
	}

	private static String pkType(EntityType t) {
		return t.getPrimaryKey() instanceof LongProp ? "BIGINT" : "VARCHAR(100)";
	}

	private static void createTables(EntityType t, EntityType parent) {
		DBRoute route = DBRoute.of(t.getDBRouteKey());
		String pk = t.getPrimaryKey().getAlias();
		Map<String, Map<String, String>> tables = new LinkedHashMap<>();
		Map<String, String> main = new LinkedHashMap<>();
		main.put(pk, pkType(t) + " NOT NULL PRIMARY KEY");
		if (parent != null) {
			main.put(parent.getPrimaryKey().getAlias(), pkType(parent));
		}
		tables.put(t.getAlias(), main);
		for (IDataEntityProperty p : t.getProperties().values()) {
			if (p instanceof EntryProp) {
				createTables((EntityType) ((EntryProp) p).getItemType(), t);
			} else if (p instanceof MuliLangTextProp) {
				Map<String, String> l = tables.computeIfAbsent(t.getAlias() + "_l", k -> new LinkedHashMap<>());
				l.put("fpkid", "VARCHAR(40) NOT NULL PRIMARY KEY");
				l.put("fid", pkType(t));
				l.put("flocaleid", "VARCHAR(20)");
				l.put(p.getAlias(), ((FieldProp) p).getSqlType());
			} else if (p != t.getPrimaryKey()) {
				String table = p.getTableGroup() == null ? t.getAlias() : t.getAlias() + "_" + p.getTableGroup();
				tables.computeIfAbsent(table, k -> {
					Map<String, String> cols = new LinkedHashMap<>();
					cols.put(pk, pkType(t) + " NOT NULL PRIMARY KEY");
					return cols;
				}).put(p.getAlias(), ((FieldProp) p).getSqlType());
			}
		}
		for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
			boolean first = true;
			for (Map.Entry<String, String> col : table.getValue().entrySet()) {
				DB.execute(route, first ? "CREATE TABLE IF NOT EXISTS " + table.getKey() + " (" + col.getKey() + " " + col.getValue() + ")"
						: "ALTER TABLE " + table.getKey() + " ADD COLUMN IF NOT EXISTS " + col.getKey() + " " + col.getValue(), null);
				first = false;
			}
		}
	}
}
