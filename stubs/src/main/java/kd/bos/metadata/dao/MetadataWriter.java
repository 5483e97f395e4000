// Stand-in for the host platform's MetadataWriter: saves a metadata model (design row, locale rows, data) and calls its DAO plug-in; also the entity save pipeline.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;

public class MetadataWriter {
	private final String modelType;

	public MetadataWriter(String modelType) {
		this.modelType = modelType;
	}

	private DomainModelType domain() {
		return DomainModelType.getDomainModelType(modelType);
	}

	private IMetadataDaoPlugIn plugin() {
		return (IMetadataDaoPlugIn) domain().createDaoPlugin();
	}

	/** Saves the models in one transaction; success is false when a model holds a level-2 build error. */
	public Map<String, Object> save(AbstractMetadata[] metas) {
		DomainModelType domain = domain();
		IDataEntityType designType = OrmUtils.getDataEntityType(domain.getDesignMetaClass());
		IDataEntityType designLType = OrmUtils.getDataEntityType(domain.getDesignMetaLClass());
		DcJsonSerializer serializer = new DcJsonSerializer(new DomainModelBinder(domain));
		IMetadataDaoPlugIn plugin = plugin();
		List<String> errors = new ArrayList<>();
		try (TXHandle tx = TX.required("MetadataWriter.save")) {
			try {
				for (AbstractMetadata meta : metas) {
					DesignMeta design = (DesignMeta) domain.getDesignMetaClass().getDeclaredConstructor().newInstance();
					AbstractMetadata.fillDesignMeta(meta, design);
					design.setData(serializer.serializeToString(meta, null));
					BusinessDataWriter.delete(designType, new Object[] { meta.getId() });
					BusinessDataWriter.save(designType, new Object[] { design });
					BusinessDataWriter.delete(designLType, new Object[] { meta.getId() });
					LocaleString name = meta.getName();
					if (name != null) {
						List<Object> rows = new ArrayList<>();
						for (String localeId : name.keySet()) {
							DesignMetaL row = (DesignMetaL) domain.getDesignMetaLClass().getDeclaredConstructor().newInstance();
							AbstractMetadata.fillDesignMetaL(meta, localeId, row);
							row.setPkId(meta.getId() + "_" + localeId);
							rows.add(row);
						}
						BusinessDataWriter.save(designLType, rows.toArray());
					}
				}
				if (plugin != null) {
					plugin.save(metas);
					plugin.saveRuntimeMeta(metas);
				}
			} catch (RuntimeException | ReflectiveOperationException e) {
				tx.markRollback();
				throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
			}
		}
		for (AbstractMetadata meta : metas) {
			for (ErrorInfo error : meta.getBuildErrors()) {
				if (error.getLevel() == 2) {
					errors.add(error.getError());
				}
			}
		}
		Map<String, Object> result = new HashMap<>();
		result.put("success", errors.isEmpty());
		result.put("message", errors.isEmpty() ? "保存成功" : String.join("; ", errors));
		return result;
	}

	/** Lets the DAO plug-in clean up, then deletes the design row and its locale rows. */
	public void delete(String id, IDataEntityType designType, IDataEntityType designLType) {
		IMetadataDaoPlugIn plugin = plugin();
		if (plugin != null) {
			plugin.delete(id);
		}
		BusinessDataWriter.delete(designType, new Object[] { id });
		BusinessDataWriter.delete(designLType, new Object[] { id });
	}

	public void rebuildRuntimeMeta(AbstractMetadata[] metas) {
		IMetadataDaoPlugIn plugin = plugin();
		if (plugin != null) {
			plugin.saveRuntimeMeta(metas);
		}
	}

	/** The host's entity save pipeline, run through the DAO plug-in registered for the form's model type. */
	public static void saveForm(FormMetadata formMeta, EntityMetadata entityMeta) {
		FormmetaDaoPlugin.runSave(formDaoPlugin(formMeta.getModelType()), formMeta, entityMeta);
	}

	/** The host's entity delete, through the same DAO plug-in. */
	public static void deleteForm(String formModelType, String id) {
		formDaoPlugin(formModelType).delete(id);
	}

	/** The registered form DAO plug-in of a model type; the plain one for an unregistered type. */
	private static FormmetaDaoPlugin formDaoPlugin(String formModelType) {
		try {
			Object plugin = DomainModelType.getDomainModelType(formModelType).createDaoPlugin();
			return plugin instanceof FormmetaDaoPlugin ? (FormmetaDaoPlugin) plugin : new FormmetaDaoPlugin();
		} catch (IllegalArgumentException unknownModel) {
			return new FormmetaDaoPlugin();
		}
	}
}
