// Stand-in for the host platform's MetadataDao: the registry of entity and form metadata (by id and number), filled from shipped kdmeta/entities definitions and the save pipeline.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
	private static final Map<String, EntityMetadata> ENTITIES = new ConcurrentHashMap<>();
	private static final Map<String, FormMetadata> FORMS = new ConcurrentHashMap<>();
	private static final Map<String, String> IDS = new ConcurrentHashMap<>();
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static volatile boolean loaded;

	private static void init() {
		if (!loaded) {
			synchronized (MetadataDao.class) {
				if (!loaded) {
					loaded = true;
					ShippedMetadata.load();
				}
			}
		}
	}

	/** Gives a new entity its id (the id already registered under its number, or a new one); the root entity shares it. */
	public static void assignId(EntityMetadata entity) {
		init();
		if (entity.getId() == null) {
			String old = IDS.get(entity.getKey());
			entity.setId(old != null ? old : DB.genStringIds("", 1)[0]);
		}
		entity.getRootEntity().setId(entity.getId());
	}

	/** Registers (or replaces) a copy of an entity and its form, and writes its t_meta_entitydesign row. */
	public static void register(FormMetadata form, EntityMetadata entity) {
		assignId(entity);
		if (form.getKey() == null) {
			form.setKey(entity.getKey());
		}
		ENTITIES.put(entity.getId(), SerializationUtils.clone(entity));
		IDS.put(entity.getKey(), entity.getId());
		FORMS.put(form.getKey(), form);
		TYPES.remove(entity.getKey());
		DB.execute(DBRoute.meta, "DELETE FROM t_meta_entitydesign WHERE fid = ?", new Object[] { entity.getId() });
		DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fbizappid, fsubsysid, fmodeltype) VALUES (?,?,?,?,?,?)",
				new Object[] { entity.getId(), entity.getKey(), entity.getRootEntity().getName().getLocaleValue(),
						entity.getBizappId(), entity.getSubSysId(), form.getModelType() });
	}

	public static void unregister(String id) {
		init();
		EntityMetadata entity = ENTITIES.remove(id);
		if (entity != null) {
			IDS.remove(entity.getKey());
			TYPES.remove(entity.getKey());
			FORMS.remove(entity.getKey());
		}
		DB.execute(DBRoute.meta, "DELETE FROM t_meta_entitydesign WHERE fid = ?", new Object[] { id });
	}

	public static String getIdByNumber(String number, MetaCategory category) {
		init();
		return IDS.get(number);
	}

	/** A copy of the registered entity metadata, so callers may change it freely. */
	public static Object readRuntimeMeta(String id, MetaCategory category) {
		init();
		EntityMetadata meta = id == null ? null : ENTITIES.get(id);
		return meta == null ? null : SerializationUtils.clone(meta);
	}

	public static EntityMetadata getEntityMetadata(String number) {
		init();
		String id = IDS.get(number);
		return id == null ? null : ENTITIES.get(id);
	}

	public static FormMetadata getFormMetadata(String number) {
		init();
		return FORMS.get(number);
	}

	public static MainEntityType getEntityType(String number) {
		init();
		MainEntityType type = TYPES.get(number);
		if (type == null) {
			EntityMetadata meta = getEntityMetadata(number);
			if (meta == null) {
				return null;
			}
			type = meta.createEntityType();
			TYPES.put(number, type);
		}
		return type;
	}
}
