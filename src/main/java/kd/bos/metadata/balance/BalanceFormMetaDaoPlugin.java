/*
 * Hooks into form metadata save and delete to keep the runtime balance info rows, both the header
 * and the per-locale names, in step with the balance version, and to build the snapshot table. On
 * save, beforeTransaction builds the rows and carries over the stored statuses; endTransaction
 * replaces the stored rows and bumps the version; afterTransaction remembers the metadata; and
 * builderSchemaAfterSave uses it to create the _sp table. These steps share instance fields, so
 * they must run in that order on a single plugin instance. Delete clears the version of each
 * stored header before removing both row sets.
 */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.balance.BizDataType;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.FormmetaDaoPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.ShardingUtil;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

public class BalanceFormMetaDaoPlugin extends FormmetaDaoPlugin {
	private RuntimeBalanceInfoMeta balanceInfo;
	/**
	 * Filled by addAll in buildBalanceInfo and never cleared in this class, so it holds the rows
	 * from every save this instance has handled.
	 */
	private List<RuntimeBalanceInfoMetaL> balanceInfo_Ls = new ArrayList<RuntimeBalanceInfoMetaL>();
	/**
	 * The ORM types are resolved lazily and cached on this plugin instance.
	 */
	private IDataEntityType balanceType = null;
	private IDataEntityType balanceType_L = null;
	/**
	 * Set only in afterTransaction and read in builderSchemaAfterSave.
	 */
	private EntityMetadata entityMeta;

	private IDataEntityType getBalanceType() {
		if (this.balanceType == null) {
			this.balanceType = OrmUtils.getDataEntityType(RuntimeBalanceInfoMeta.class);
		}
		return this.balanceType;
	}

	private IDataEntityType getBalanceType_L() {
		if (this.balanceType_L == null) {
			this.balanceType_L = OrmUtils.getDataEntityType(RuntimeBalanceInfoMetaL.class);
		}
		return this.balanceType_L;
	}

	@Override
	public void delete(String id) {
		super.delete(id);

		IDataEntityType type = getBalanceType();
		Object[] ids = { id };
		// The header is loaded before deletion so its number is still available to clear the
		// balance version.
		Object[] datas = BusinessDataReader.load(ids, type);
		for (Object data : datas) {
			RuntimeBalanceInfoMeta meta = (RuntimeBalanceInfoMeta) data;
			BalanceRuleCacheUtils.removeBalVersion(meta.getNumber());
		}

		BusinessDataWriter.delete(getBalanceType(), ids);
		BusinessDataWriter.delete(getBalanceType_L(), new Object[] { id });
	}

	@Override
	protected void beforeTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
		super.beforeTransaction(formMeta, entityMeta);

		buildBalanceInfo(entityMeta);
	}

	@Override
	protected void beginTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
		super.beginTransaction(formMeta, entityMeta);
	}

	@Override
	protected void endTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
		super.endTransaction(formMeta, entityMeta);
		// A null entityMeta skips every write; buildBalanceInfo also returns early on null, so
		// balanceInfo would be unset in that case.
		if (entityMeta != null) {
			// Deleting by entity id before saving turns the write into a replace, which also drops
			// locale rows that no longer exist.
			BusinessDataWriter.delete(getBalanceType(), new Object[] { entityMeta.getId() });
			BusinessDataWriter.delete(getBalanceType_L(), new Object[] { entityMeta.getId() });
			BusinessDataWriter.save(getBalanceType(), new Object[] { this.balanceInfo });
			BusinessDataWriter.save(getBalanceType_L(), this.balanceInfo_Ls.toArray());
			// The version is bumped only after both saves have been issued.
			BalanceRuleCacheUtils.updateBalVersion(this.balanceInfo.getNumber());
		}
	}

	@Override
	protected void afterTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
		super.afterTransaction(formMeta, entityMeta);
		this.entityMeta = entityMeta;
	}

	@Override
	public void builderSchemaAfterSave() {
		super.builderSchemaAfterSave();
		if (this.entityMeta != null) {
			buildBalanceSnapShot(this.entityMeta);
		}
	}

	/**
	 * Returns false without creating anything when the root entity is not a balance entity, is a
	 * template, has no table name, or when the bal_snapshot entity is not found.
	 */
	private boolean buildBalanceSnapShot(EntityMetadata entityMetadata) {
		MainEntity rootEntity = entityMetadata.getRootEntity();
		if (!(rootEntity instanceof BalanceEntity) || rootEntity.isTemplate()) {
			return false;
		}

		String snTableName = ((BalanceEntity) rootEntity).getSnapshotTable();
		if (StringUtils.isBlank(snTableName)) {
			return false;
		}
		boolean useSharding = ShardingUtil.isUseSharding(entityMetadata);
		BillEntity billEntity = (BillEntity) rootEntity;

		String entityId = MetadataDao.getIdByNumber("bal_snapshot", MetaCategory.Entity);
		if (StringUtils.isBlank(entityId)) {
			return false;
		}
		// Starts from the runtime metadata of bal_snapshot and appends the balance table's columns
		// to its root items.
		EntityMetadata snapShotEntityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);

		List<EntityItem<?>> items = snapShotEntityMeta.getRootEntity().getItems();

		String tempBizDataType = null;
		Field field = null;
		// Fields of type occ, in, init and out each get a new decimal column: a field qty of type
		// in adds qty_sp.
		Set<String> spCol = new HashSet<String>();
		spCol.add(BizDataType.OCC.getNumber());
		spCol.add(BizDataType.IN.getNumber());
		spCol.add(BizDataType.INIT.getNumber());
		spCol.add(BizDataType.OUT.getNumber());

		// Fields of type cover, per and perid are copied as they are; every other type is left out
		// of the snapshot.
		Set<String> notSpCol = new HashSet<String>();
		notSpCol.add(BizDataType.COVER.getNumber());
		notSpCol.add(BizDataType.PER.getNumber());
		notSpCol.add(BizDataType.PERID.getNumber());

		for (EntityItem<?> item : billEntity.getItems()) {
			if (!(item instanceof IBalanceField)) {
				continue;
			}

			tempBizDataType = ((IBalanceField) item).getBizDataType();
			if (spCol.contains(tempBizDataType)) {
				field = (Field) item;
				DecimalField qtyItem = new DecimalField();
				qtyItem.setFieldName(field.getFieldName() + "_sp");
				qtyItem.setKey(field.getKey() + "_sp");
				items.add(qtyItem);
			} else if (notSpCol.contains(tempBizDataType)) {
				// Clears the suffix on the balance entity's own item object, and that same object
				// is then added to the snapshot items.
				if (item instanceof Field) {
					((Field) item).setSuffix(null);
				}
				items.add(item);
			}
		}

		// The snapshot keeps the balance table's db route and takes the _sp table name.
		snapShotEntityMeta.getRootEntity().setTableName(snTableName);
		snapShotEntityMeta.getRootEntity().setdbRoute(billEntity.getdbRoute());

		BalanceTableUtil util = new BalanceTableUtil();
		// useSharding comes from the balance entity's metadata, not from the snapshot's.
		util.createTable(snapShotEntityMeta, snapShotEntityMeta.getRootEntity(), useSharding);

		return true;
	}

	private void buildBalanceInfo(EntityMetadata entityMeta) {
		if (entityMeta == null) {
			return;
		}
		// The cast requires the root entity to be a BalanceEntity; any other type throws
		// ClassCastException.
		BalanceEntity balanceEntity = (BalanceEntity) entityMeta.getRootEntity();
		this.balanceInfo = balanceEntity.buildBalanceInfoMeta(entityMeta);
		this.balanceInfo_Ls.addAll(balanceEntity.buildBalanceInfoMetaL(entityMeta));
		// The modifier and modify date come from the current request.
		this.balanceInfo.setModifierId(RequestContext.get().getCurrUserId());
		this.balanceInfo.setModifyDate(new Date());
		// Stored statuses override the ones read in buildBalanceInfoMeta; any exception during the
		// read is swallowed, and the newly built values stay.
		try {
			RuntimeBalanceInfoMeta oldBalanceInfo = BusinessDataReader
					.read(entityMeta.getId(), getBalanceType(), false);
			if (oldBalanceInfo != null) {
				this.balanceInfo.setSysStatus(oldBalanceInfo.getSysStatus());
				this.balanceInfo.setCustStatus(oldBalanceInfo.getCustStatus());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Forwards createTable to AlterTableUtil unchanged.
	 */
	private static class BalanceTableUtil extends AlterTableUtil {
		@Override
		public boolean createTable(EntityMetadata entityMetadata, Entity<?, ?> entity, boolean useSharding) {
			return super.createTable(entityMetadata, entity, useSharding);
		}
	}
}
