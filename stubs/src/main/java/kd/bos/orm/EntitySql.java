// Stand-in for the host platform's ORM engine: turns entity property paths into SQL joins over the main table, split tables, entries, basedata and locale tables; saves, loads and deletes entity rows.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EntitySql implements QFilter.Resolver {
	private static final String MAIN = "t0";
	private final MainEntityType type;
	private final ORMHint.JoinHinter hinter;
	private final StringBuilder joins = new StringBuilder();
	private final List<Object> joinParams = new ArrayList<>();
	private final Map<String, String> aliases = new HashMap<>();
	private final Map<String, IDataEntityProperty> resolved = new HashMap<>();

	public EntitySql(String entityName, ORMHint.JoinHinter hinter) {
		this.type = MetadataServiceHelper.getDataEntityType(entityName);
		if (type == null) {
			throw new KDBizException("实体不存在: " + entityName);
		}
		this.hinter = hinter;
	}

	public MainEntityType getType() {
		return type;
	}

	/** Runs a query of "path [AS] alias" items, filters and "path ASC|DESC" order items. */
	public DataSet query(String selectFields, QFilter[] filters, String orderBy) {
		List<String> cols = new ArrayList<>();
		for (String item : selectFields.split(",")) {
			if (item.isBlank()) {
				continue;
			}
			String[] pa = pathAlias(item.trim());
			cols.add(column(pa[0]) + " AS \"" + pa[1] + "\"");
		}
		List<Object> whereParams = new ArrayList<>();
		String where = where(filters, whereParams);
		StringBuilder order = new StringBuilder();
		if (orderBy != null && !orderBy.isBlank()) {
			for (String item : orderBy.split(",")) {
				String[] parts = item.trim().split("\\s+");
				order.append(order.length() == 0 ? " ORDER BY " : ",").append(column(parts[0]))
						.append(parts.length > 1 ? " " + parts[1] : "");
			}
		}
		String sql = "SELECT " + String.join(",", cols) + " FROM " + type.getAlias() + " " + MAIN + joins + where + order;
		List<Object> params = new ArrayList<>(joinParams);
		params.addAll(whereParams);
		return DB.queryDataSet(type.getName(), route(type), sql, params.toArray());
	}

	private String where(QFilter[] filters, List<Object> params) {
		StringBuilder where = new StringBuilder();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					where.append(where.length() == 0 ? " WHERE (" : " AND (").append(f.toSql(this, params)).append(")");
				}
			}
		}
		return where.toString();
	}

	private static String[] pathAlias(String item) {
		String[] parts = item.split("(?i)\\s+as\\s+|\\s+");
		return parts.length > 1 ? new String[] { parts[0], parts[parts.length - 1] } : new String[] { item, item };
	}

	private static DBRoute route(IDataEntityType t) {
		return DBRoute.of(t.getDBRouteKey());
	}

	@Override
	public String column(String path) {
		String[] segs = path.trim().split("\\.");
		EntityType cur = type;
		String alias = MAIN;
		String key = "";
		for (int i = 0; i < segs.length; i++) {
			boolean last = i == segs.length - 1;
			IDataEntityProperty p = cur.getProperties().get(segs[i].toLowerCase());
			if (p == null && cur instanceof MainEntityType) {
				p = cur.findProperty(segs[i]);
				if (p != null) {
					List<EntityType> chain = new ArrayList<>();
					for (IDataEntityType t = p.getParent(); t != cur; t = t.getParent()) {
						chain.add(0, (EntityType) t);
					}
					for (EntityType entry : chain) {
						key = key + entry.getName();
						alias = joinEntry(key, entry, alias, (EntityType) entry.getParent());
						key = key + ".";
					}
					cur = (EntityType) p.getParent();
				}
			}
			if (p == null) {
				throw new KDBizException("实体" + type.getName() + "不存在属性" + path);
			}
			if (p instanceof EntryProp) {
				EntityType entry = (EntityType) ((EntryProp) p).getItemType();
				key = key + p.getName();
				alias = joinEntry(key, entry, alias, cur);
				key = key + ".";
				cur = entry;
				if (last) {
					return alias + "." + entry.getPrimaryKey().getAlias();
				}
				continue;
			}
			if (p instanceof MuliLangTextProp) {
				resolved.put(path, p);
				return joinLang(key, cur, alias) + "." + p.getAlias();
			}
			String col = groupAlias(key, cur, alias, p.getTableGroup()) + "." + p.getAlias();
			if (last) {
				resolved.put(path, p);
				return col;
			}
			if (!(p instanceof BasedataProp)) {
				throw new KDBizException("实体" + type.getName() + "不存在属性" + path);
			}
			EntityType base = (EntityType) ((BasedataProp) p).getComplexType();
			key = key + p.getName() + ".";
			alias = join(key, "LEFT", base.getAlias(), base.getPrimaryKey().getAlias() + " = " + col, null);
			cur = base;
		}
		throw new KDBizException("实体" + type.getName() + "不存在属性" + path);
	}

	@Override
	public Object dbValue(String property, Object value) {
		IDataEntityProperty p = resolved.get(property);
		return p instanceof FieldProp && !(p instanceof MuliLangTextProp) ? ((FieldProp) p).toDbValue(value) : value;
	}

	private String joinEntry(String key, EntityType entry, String parentAlias, EntityType parent) {
		ORMHint.JoinHint hint = hinter == null ? ORMHint.JoinHint.DEFAULT : hinter.getJoinHint(key);
		String kind = hint == ORMHint.JoinHint.INNER ? "INNER" : "LEFT";
		return join(key, kind, entry.getAlias(), parent.getPrimaryKey().getAlias() + " = " + parentAlias + "."
				+ parent.getPrimaryKey().getAlias(), null);
	}

	private String groupAlias(String key, EntityType cur, String alias, String group) {
		if (group == null) {
			return alias;
		}
		String pk = cur.getPrimaryKey().getAlias();
		return join(key + "#" + group, "LEFT", cur.getAlias() + "_" + group, pk + " = " + alias + "." + pk, null);
	}

	private String joinLang(String key, EntityType cur, String alias) {
		String pk = cur.getPrimaryKey().getAlias();
		return join(key + "#l", "LEFT", cur.getAlias() + "_l",
				"fid = " + alias + "." + pk, RequestContext.getOrCreate().getLang());
	}

	/** Joins a table once per path; the condition's left side is the joined table's column. */
	private String join(String key, String kind, String table, String on, Object localeParam) {
		String alias = aliases.get(key);
		if (alias == null) {
			alias = "t" + (aliases.size() + 1);
			aliases.put(key, alias);
			joins.append(' ').append(kind).append(" JOIN ").append(table).append(' ').append(alias).append(" ON ")
					.append(alias).append('.').append(on);
			if (localeParam != null) {
				joins.append(" AND ").append(alias).append(".flocaleid = ?");
				joinParams.add(localeParam);
			}
		}
		return alias;
	}

	// ---------------------------------------------------------------- rows

	/** Saves main rows with their split-table, locale and entry rows, replacing any stored under the same ids. */
	public static void save(DynamicObject[] objects) {
		for (DynamicObject obj : objects) {
			EntityType t = (EntityType) obj.getDataEntityType();
			Object pk = obj.getPkValue();
			if (t.getPrimaryKey() instanceof LongProp && (pk == null || ((Number) pk).longValue() == 0)) {
				obj.setPkValue(DB.genGlobalLongId());
			}
			delete((MainEntityType) t, Collections.singletonList(obj.getPkValue()));
			insert(obj, t, null, null);
		}
	}

	private static void insert(DynamicObject obj, EntityType t, String fkCol, Object fk) {
		Object pk = obj.getPkValue();
		Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
		Map<String, Object> main = new LinkedHashMap<>();
		tables.put(t.getAlias(), main);
		if (fkCol != null) {
			main.put(fkCol, fk);
		}
		Map<String, Map<String, Object>> langs = new LinkedHashMap<>();
		for (IDataEntityProperty p : t.getProperties().values()) {
			if (p instanceof EntryProp) {
				continue;
			}
			if (p instanceof MuliLangTextProp) {
				Object v = obj.get(p.getName());
				if (v instanceof Map) {
					for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
						langs.computeIfAbsent(e.getKey().toString(), k -> new LinkedHashMap<>()).put(p.getAlias(), e.getValue());
					}
				}
				continue;
			}
			String table = p.getTableGroup() == null ? t.getAlias() : t.getAlias() + "_" + p.getTableGroup();
			Map<String, Object> row = tables.computeIfAbsent(table, k -> {
				Map<String, Object> r = new LinkedHashMap<>();
				r.put(t.getPrimaryKey().getAlias(), pk);
				return r;
			});
			row.put(p.getAlias(), ((FieldProp) p).toDbValue(obj.getRaw(p.getName())));
		}
		for (Map.Entry<String, Map<String, Object>> e : tables.entrySet()) {
			insertRow(t, e.getKey(), e.getValue());
		}
		for (Map.Entry<String, Map<String, Object>> e : langs.entrySet()) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("fpkid", DB.genStringIds("", 1)[0]);
			row.put("fid", pk);
			row.put("flocaleid", e.getKey());
			row.putAll(e.getValue());
			insertRow(t, t.getAlias() + "_l", row);
		}
		for (IDataEntityProperty p : t.getProperties().values()) {
			if (p instanceof EntryProp) {
				int seq = 1;
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					if (row.getPkValue() == null || ((Number) row.getPkValue()).longValue() == 0) {
						row.setPkValue(DB.genGlobalLongId());
					}
					row.set("seq", seq++);
					insert(row, (EntityType) ((EntryProp) p).getItemType(), t.getPrimaryKey().getAlias(), pk);
				}
			}
		}
	}

	private static void insertRow(EntityType t, String table, Map<String, Object> row) {
		String sql = "INSERT INTO " + table + " (" + String.join(",", row.keySet()) + ") VALUES ("
				+ String.join(",", Collections.nCopies(row.size(), "?")) + ")";
		DB.execute(route(t), sql, row.values().toArray());
	}

	/** Deletes the rows of the given ids from the main, split, locale and entry tables. */
	public static void delete(MainEntityType t, List<Object> ids) {
		if (ids.isEmpty()) {
			return;
		}
		String in = " IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
		String pk = t.getPrimaryKey().getAlias();
		java.util.Set<String> tables = new java.util.LinkedHashSet<>();
		for (IDataEntityProperty p : t.getProperties().values()) {
			if (p instanceof EntryProp) {
				DB.execute(route(t), "DELETE FROM " + ((EntryProp) p).getItemType().getAlias() + " WHERE " + pk + in, ids.toArray());
			} else if (p instanceof MuliLangTextProp) {
				tables.add(t.getAlias() + "_l WHERE fid");
			} else if (p.getTableGroup() != null) {
				tables.add(t.getAlias() + "_" + p.getTableGroup() + " WHERE " + pk);
			}
		}
		tables.add(t.getAlias() + " WHERE " + pk);
		for (String table : tables) {
			DB.execute(route(t), "DELETE FROM " + table + in, ids.toArray());
		}
	}

	/** Loads whole rows (entries included) of the given ids, in the order found. */
	public static DynamicObject[] load(MainEntityType t, Object[] ids) {
		if (ids.length == 0) {
			return new DynamicObject[0];
		}
		List<DynamicObject> result = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty p : t.getProperties().values()) {
			if (!(p instanceof EntryProp)) {
				names.add(p.getName());
			}
		}
		DataSet ds = new EntitySql(t.getName(), null).query(String.join(",", names),
				new QFilter("id", "in", ids).toArray(), null);
		for (Row row : ds) {
			DynamicObject obj = new DynamicObject(t);
			fill(obj, t, row);
			result.add(obj);
		}
		for (IDataEntityProperty p : t.getProperties().values()) {
			if (p instanceof EntryProp) {
				loadEntry(t, (EntryProp) p, result);
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	private static void fill(DynamicObject obj, IDataEntityType t, Row row) {
		for (IDataEntityProperty p : t.getProperties().values()) {
			if (p instanceof MuliLangTextProp) {
				LocaleString s = new LocaleString();
				if (row.get(p.getName()) != null) {
					s.setItem(RequestContext.getOrCreate().getLang(), row.getString(p.getName()));
				}
				obj.set(p.getName(), s);
			} else if (!(p instanceof EntryProp)) {
				obj.set(p.getName(), ((FieldProp) p).fromDbValue(row.get(p.getName())));
			}
		}
	}

	private static void loadEntry(MainEntityType t, EntryProp entry, List<DynamicObject> parents) {
		IDataEntityType et = entry.getItemType();
		Map<Object, DynamicObject> byId = new HashMap<>();
		for (DynamicObject parent : parents) {
			byId.put(parent.getPkValue(), parent);
		}
		List<String> cols = new ArrayList<>();
		for (IDataEntityProperty p : et.getProperties().values()) {
			cols.add(p.getAlias() + " AS \"" + p.getName() + "\"");
		}
		String fk = t.getPrimaryKey().getAlias();
		String sql = "SELECT " + fk + " AS \"__fk\"," + String.join(",", cols) + " FROM " + et.getAlias() + " WHERE " + fk
				+ " IN (" + String.join(",", Collections.nCopies(byId.size(), "?")) + ") ORDER BY fseq";
		for (Row row : DB.queryDataSet(et.getName(), route(t), sql, byId.keySet().toArray())) {
			DynamicObjectCollection rows = byId.get(row.get("__fk")).getDynamicObjectCollection(entry.getName());
			fill(rows.addNew(), et, row);
		}
	}
}
