// Stand-in for the host platform's metadata store: reads the entity, form, list and report definitions shipped as kdmeta/entities/*.json and registers them.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.ClassPathFiles;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LongField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.OrgField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;

class ShippedMetadata {

	/** Registers every kdmeta/entities/*.json definition; tables are created once all are registered. */
	@SuppressWarnings("unchecked")
	static void load() {
		List<EntityMetadata> metas = new ArrayList<>();
		try {
			ObjectMapper mapper = new ObjectMapper();
			for (String file : ClassPathFiles.list("kdmeta/entities")) {
				metas.add(define(mapper.readValue(ClassPathFiles.read(file), Map.class)));
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		for (EntityMetadata meta : metas) {
			new AlterTableUtil().createTable(meta, meta.getRootEntity(), false);
		}
	}

	@SuppressWarnings("unchecked")
	private static EntityMetadata define(Map<String, Object> def) {
		String kind = (String) def.getOrDefault("kind", "bill");
		MainEntity root = "bill".equals(kind) ? new BillEntity() : new MainEntity();
		fill(root, def);
		if (root instanceof BillEntity) {
			((BillEntity) root).setBillNo((String) def.get("billNo"));
		}
		EntityMetadata meta = new EntityMetadata();
		meta.setId((String) def.getOrDefault("id", def.get("number")));
		meta.setRootEntity(root);
		if (def.get("operations") != null) {
			meta.setOperations((List<Map<String, Object>>) def.get("operations"));
		}
		FormMetadata form = new FormMetadata();
		form.setKey(root.getKey());
		form.setModelType(kind);
		for (Object p : (List<Object>) def.getOrDefault("plugins", new ArrayList<>())) {
			form.getPlugins().add(new Plugin((String) p, true));
		}
		for (Object p : (List<Object>) def.getOrDefault("listPlugins", new ArrayList<>())) {
			form.getListPlugins().add(new Plugin((String) p, true));
		}
		form.setReportPlugin((String) def.get("reportPlugin"));
		MetadataDao.register(form, meta);
		return meta;
	}

	@SuppressWarnings("unchecked")
	private static void fill(Entity<?, ?> entity, Map<String, Object> def) {
		entity.setKey((String) def.getOrDefault("number", def.get("key")));
		entity.setName(new LocaleString((String) def.get("name")));
		entity.setTableName((String) def.get("table"));
		if (def.get("pk") != null) {
			entity.setPkFieldName((String) def.get("pk"));
		}
		entity.setTextPrimaryKey(Boolean.TRUE.equals(def.get("textPk")));
		for (Map<String, Object> f : (List<Map<String, Object>>) def.getOrDefault("fields", new ArrayList<>())) {
			entity.getItems().add(field(f));
		}
		for (Map<String, Object> e : (List<Map<String, Object>>) def.getOrDefault("entries", new ArrayList<>())) {
			EntryEntity entry = new EntryEntity();
			fill(entry, e);
			entity.getItems().add(entry);
		}
	}

	private static EntityItem<?> field(Map<String, Object> f) {
		String type = (String) f.getOrDefault("type", "text");
		Field<?> field;
		switch (type) {
		case "mltext":
			field = new MuliLangTextField();
			break;
		case "decimal":
			field = new DecimalField();
			break;
		case "integer":
			field = new IntegerField();
			break;
		case "long":
			field = new LongField();
			break;
		case "date":
			field = new DateField();
			break;
		case "checkbox":
			field = new CheckBoxField();
			break;
		case "combo":
			field = new ComboField();
			break;
		case "basedata":
		case "org":
			BasedataField b = "org".equals(type) ? new OrgField() : new BasedataField();
			b.setBaseEntityId((String) f.get("entity"));
			field = b;
			break;
		default:
			field = new TextField();
		}
		String key = (String) f.get("key");
		field.setKey(key);
		field.setFieldName((String) f.getOrDefault("column", "f" + key));
		field.setName(new LocaleString((String) f.getOrDefault("name", key)));
		field.setSuffix((String) f.get("suffix"));
		field.setDefValue((String) f.get("default"));
		return field;
	}
}
