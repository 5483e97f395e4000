/*
 * Describes a balance table entity: it extends the bill entity with a balance type, a snapshot
 * policy, a main occurrence column and balance plugins, and turns these into runtime rows.
 * buildBalanceInfoMeta fills a RuntimeBalanceInfoMeta header, serializing the enabled plugin class
 * names and each balance field's biz data type to JSON, and copies the stored system and custom
 * status from t_bal_balanceinfo. buildBalanceInfoMetaL emits one row for each locale whose name is
 * not blank. The snapshot table name is the main table name with _sp appended.
 */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class BalanceEntity extends BillEntity {
	public static final String SUFFIX = "_sp";
	private static final long serialVersionUID = -5031928319027626326L;
	public static final String BALANCETYPE_REALTIME = "realtime";
	public static final String BALANCETYPE_PERIOD = "period";
	public static final String BALANCETYPE_END = "endterm";
	/**
	 * Defaults to realtime; period and endterm are the other named values above.
	 */
	private String balanceType = BALANCETYPE_REALTIME;

	private String snapshotPolicy = "A";
	private String mainOccCol;
	private List<Plugin> balancePlugins = new ArrayList(4);

	@CollectionPropertyAttribute(collectionItemPropertyType = Plugin.class)
	public List<Plugin> getBalancePlugins() {
		return this.balancePlugins;
	}

	public List<Plugin> setBalancePlugins() {
		return this.balancePlugins;
	}

	@SimplePropertyAttribute(name = "MainOccCol")
	public String getMainOccCol() {
		return mainOccCol;
	}

	public void setMainOccCol(String mainOccCol) {
		this.mainOccCol = mainOccCol;
	}

	@SimplePropertyAttribute(name = "SnapshotPolicy")
	public String getSnapshotPolicy() {
		return this.snapshotPolicy;
	}

	public void setSnapshotPolicy(String snapshotPolicy) {
		this.snapshotPolicy = snapshotPolicy;
	}

	@SimplePropertyAttribute
	public String getBalanceType() {
		return this.balanceType;
	}

	public void setBalanceType(String balanceType) {
		this.balanceType = balanceType;
	}

	public String getSnapshotTable() {
		String tableName = getTableName();
		// Returns null, rather than a name ending in _sp, when no table name is set.
		return tableName == null ? null : tableName + SUFFIX;
	}

	public RuntimeBalanceInfoMeta buildBalanceInfoMeta(EntityMetadata entityMetadata) {
		RuntimeBalanceInfoMeta balanceInfo = new RuntimeBalanceInfoMeta();
		balanceInfo.setId(getId());
		balanceInfo.setNumber(getKey());
		balanceInfo.setBizAppId(entityMetadata.getBizappId());
		balanceInfo.setBalanceType(getBalanceType());
		balanceInfo.setTableName(getTableName());
		balanceInfo.setSnapshotTable(getTableName() + SUFFIX);
		balanceInfo.setPkFieldName(getPkFieldName());
		balanceInfo.setSnapshotPolicy(getSnapshotPolicy());
		balanceInfo.setPluginClass(collectPlugins(getBalancePlugins()));
		balanceInfo.setMainOccCol(getMainOccCol());
		balanceInfo.setFieldsXML(collectBizDataType(entityMetadata.getItems()));
		balanceInfo.setTemplate(isTemplate());
		// Only the two status columns come from the stored row; if no row exists yet, both
		// statuses stay unset.
		String sql = "SELECT fnumber,fsysstatus,fcuststatus FROM t_bal_balanceinfo WHERE fnumber = ?";
		// The try-with-resources closes the DataSet even when reading a row throws.
		try (DataSet data = DB.queryDataSet("BalanceEntity.buildBalanceInfoMeta", DBRoute.meta, sql,
				new Object[] { getKey() })) {
			// Only the first matching row is read.
			if (data.hasNext()) {
				Row row = data.next();
				balanceInfo.setSysStatus(row.getString("fsysstatus"));
				balanceInfo.setCustStatus(row.getString("fcuststatus"));
			}
		}
		return balanceInfo;
	}

	private String collectPlugins(List<Plugin> balancePlugins) {
		// Disabled plugins are dropped: enabled A and disabled B serialize as a JSON array that
		// holds only A.
		List<String> plugins = new ArrayList<String>(balancePlugins.size());
		for (Plugin plugin : balancePlugins) {
			if (plugin.isEnabled()) {
				plugins.add(plugin.getClassName());
			}
		}
		return SerializationUtils.toJsonString(plugins);
	}

	public List<RuntimeBalanceInfoMetaL> buildBalanceInfoMetaL(EntityMetadata entityMetadata) {
		List<RuntimeBalanceInfoMetaL> langs = new ArrayList<RuntimeBalanceInfoMetaL>(10);
		// A null or empty name map returns an empty list without generating any ids.
		if ((getName() == null) || getName().isEmpty()) {
			return langs;
		}

		// One id is generated for every locale entry up front, blank names included. Because i
		// advances only for kept rows, the ids used are a prefix of the array and any trailing ids
		// go unused.
		String[] pkids = DB.genStringIds("", getName().size());
		int i = 0;
		for (Map.Entry<String, String> entry : getName().entrySet()) {
			String localeId = entry.getKey();
			String name = entry.getValue();
			if (StringUtils.isBlank(name)) {
				continue;
			}
			RuntimeBalanceInfoMetaL metaL = new RuntimeBalanceInfoMetaL();
			metaL.setPkid(pkids[i]);
			metaL.setId(getId());
			metaL.setNumber(getKey());
			metaL.setName(name);
			metaL.setLocaleId(localeId);
			langs.add(metaL);
			i++;
		}
		return langs;
	}

	private String collectBizDataType(List<EntityItem<?>> entities) {
		Map<String, String> bizDataTypes = new HashMap<String, String>();
		for (EntityItem<?> entity : entities) {
			// Items that do not implement IBalanceField are skipped, and a repeated key keeps the
			// last type seen.
			if (entity instanceof IBalanceField) {
				String bizDataType = ((IBalanceField) entity).getBizDataType();
				bizDataTypes.put(entity.getKey(), bizDataType);
			}
		}
		return SerializationUtils.toJsonString(bizDataTypes);
	}
}
