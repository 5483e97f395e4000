// Stand-in for the host platform's FormmetaDaoPlugin: the hooks of the entity save pipeline; by default it creates the saved entity's tables and unregisters a deleted one.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class FormmetaDaoPlugin {
	private EntityMetadata savedEntity;

	protected void beforeTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
		savedEntity = entityMeta;
	}

	protected void beginTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
	}

	protected void endTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
	}

	protected void afterTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
	}

	public void builderSchemaAfterSave() {
		if (savedEntity != null) {
			new AlterTableUtil().createTable(savedEntity, savedEntity.getRootEntity(), false);
		}
	}

	public void delete(String id) {
		MetadataDao.unregister(id);
	}

	/** The host's save pipeline: the hooks in order, registration inside the transaction, then the schema. */
	static void runSave(FormmetaDaoPlugin plugin, FormMetadata formMeta, EntityMetadata entityMeta) {
		MetadataDao.assignId(entityMeta);
		plugin.beforeTransaction(formMeta, entityMeta);
		try (kd.bos.db.tx.TXHandle tx = kd.bos.db.tx.TX.required("saveFormMeta")) {
			try {
				plugin.beginTransaction(formMeta, entityMeta);
				MetadataDao.register(formMeta, entityMeta);
				plugin.endTransaction(formMeta, entityMeta);
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
		plugin.afterTransaction(formMeta, entityMeta);
		plugin.builderSchemaAfterSave();
	}
}
