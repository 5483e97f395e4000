/*
 * Writes balance update rules: saving, deleting, rebuilding runtime metadata and registering rule
 * operations as entity business rules. Saving fills the bizapp and subsystem from the source
 * entity's design when the bizapp is blank. It then bumps the original or extension version by
 * devType, persists through MetadataWriter and bumps the cache version of both the balance table
 * and the source entity. Deleting an extension rule rebuilds its master rule's runtime metadata,
 * whereas ordinary rules only have their caches bumped. Rebuilding one rule by id runs under a
 * reentrant distributed lock keyed by that id.
 */
package kd.bos.metadata.balance;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 余额表规则描述写操作工具类
 * 
 *
 */
public class BalanceUpdateRuleWriter {
	/**
	 * The business rule name under which the update and rollback operations are saved for an
	 * entity.
	 */
	private static final String OPBIZRULE = "CallBalanceUpdate";

	/**
	 * 保存余额表更新规则
	 * 
	 * @param ruleMetadata 余额表更新规则领域模型
	 * @return 保存后服务端返回的结果
	 */
	public static Map<String, Object> save(BalanceUpdateRuleMetadata ruleMetadata) {
		// bizappId and the version must be set before the writer persists, so the saved data
		// carries them; the cache is bumped only after the save returns.
		setBizappId(ruleMetadata);
		updateVersion(ruleMetadata);

		MetadataWriter writer = new MetadataWriter("BalanceUpdateModel");
		Map<String, Object> result = writer.save(new AbstractMetadata[] { ruleMetadata });
		updateRuleCache(ruleMetadata);

		return result;
	}

	private static void updateRuleCache(BalanceUpdateRuleMetadata ruleMetadata) {
		BalanceUpdateRuleElement ruleElement = ruleMetadata.getRuleElement();
		// Rules are looked up both by balance table and by source entity, so both cache versions
		// are bumped.
		BalanceRuleCacheUtils.updateRuleVersion(ruleElement.getBalanceTableNumber());
		BalanceRuleCacheUtils.updateRuleVersion(ruleElement.getSourceEntityNumber());
	}
	
	/**
	 * The set means each entity number is bumped once, even when several deleted rules share it.
	 */
	private static void updateRuleCache(Set<String> balEntityNames) {
		for(String balEntityName : balEntityNames) {
			BalanceRuleCacheUtils.updateRuleVersion(balEntityName);
		}
	}

	/**
	 * 删除余额表更新规则
	 * 
	 * @param ruleIds 规则ID列表
	 * @return 删除结果
	 */
	public static Map<String, Object> delete(String[] ruleIds) {
		IDataEntityType designMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
		IDataEntityType designMetaType_Lang = OrmUtils.getDataEntityType(DesignBalanceRuleMetaL.class);
		MetadataWriter metadataWriter = new MetadataWriter("BalanceUpdateModel");
		Set<String> entityNames = new HashSet<>();
		// All design rows are loaded before any is deleted.
		Object[] designRules = BusinessDataReader.load(ruleIds, designMetaType);
		for (Object designRule : designRules) {
			DesignBalanceRuleMeta designMeta = (DesignBalanceRuleMeta)designRule;
			String number = designMeta.getNumber();
			String devType = designMeta.getDevType();
			String masterId = designMeta.getMasterId();
			metadataWriter.delete(designMeta.getId(), designMetaType, designMetaType_Lang);
			// For an extension rule, the master's number is resolved from masterId, and the
			// rebuild bumps the master's caches through rebuildRuntimeMetaById.
			if(StringUtils.equals("2", devType)) {
				number = BalanceUpdateRuleReader.getNumberById(masterId);
				// 扩展规则：重建其主规则的运行时元数据
				rebuildRuntimeMetaByNumber(number);
			}else {
				entityNames.add(designMeta.getBalanceTableNumber());
				entityNames.add(designMeta.getSourceEntityNumber());
			}
		}
		// Caches of ordinary rules are bumped once, after the loop.
		updateRuleCache(entityNames);
		
		// This map reports success whenever the loop finishes.
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("message", ResManager.loadKDString("删除成功", "BalanceUpdateRuleWriter_0", "bos-bal-metadata"));
		return result;
	}
	
	/**
	 * 根据余额更新规则number刷新运行态
	 */
	public static void rebuildRuntimeMetaByNumber(String number) {
		// Old runtime rows are deleted only when the design row exists; an unknown number throws
		// metaNotFound instead.
		String id = BalanceUpdateRuleReader.getIdByNumber(number);
		if(id != null) {
			// 先删除原有运行态规则
			delRuntimeMetaByNumber(number);
			// 重建运行态
			rebuildRuntimeMetaById(id);
		}else {
			throw new KDException(BosErrorCode.metaNotFound, 
					String.format(ResManager.loadKDString("number为%s的余额更新规则不存在.", "BalanceUpdateRuleWriter_1", "bos-bal-metadata"), number));
		}
	}
	
	/**
	 * 根据规则ID重建运行态元数据（包括更新规则缓存版本）
	 */
	public static void rebuildRuntimeMetaById(String id) {
		// An empty id returns silently inside the trace span.
		try (final TraceSpan span = Tracer.create("BalanceUpdateRuleWriter", "rebuildRuntimeMetaById");) {
			if(StringUtils.isEmpty(id))
				return;
            // The lock key joins the class name and the id, so concurrent rebuilds of the same
            // rule run one at a time while different rules do not block each other.
            try (final DLock lock = DLock.createReentrant("BalanceUpdateRuleWriter-" + id);) {
                lock.lock(); 
                BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
    			BalanceUpdateRuleMetadata metadata = reader.loadMeta(id, true);
    			if(metadata == null)
					throw new KDException(BosErrorCode.metaNotFound, 
							String.format(ResManager.loadKDString("id为%s的余额更新规则不存在.", "BalanceUpdateRuleWriter_2", "bos-bal-metadata"), id));
    			// Cache versions are bumped before the runtime metadata is rebuilt.
    			updateRuleCache(metadata);
    			MetadataWriter metadataWriter = new MetadataWriter(metadata.getModelType());
    			metadataWriter.rebuildRuntimeMeta(new AbstractMetadata[] {metadata});
            }			
		}
	}
	
	/**
	 * 删除运行态规则元数据
	 */
	private static void delRuntimeMetaByNumber(String number) {
		try (final TraceSpan span = Tracer.create("BalanceUpdateRuleWriter", "delRuntimeMetaByNumber");
				final TXHandle txHandle = TX.required("delRuntimeMetaByNumber");) {
			String sql = "delete from t_bal_UpdateRule where fnumber=?";
			SqlParameter[] params = { new SqlParameter(":FNumber", Types.VARCHAR, number) };
			DB.execute(DBRoute.meta, sql, params);
		}
	}
	
	
	/**
	 * 给规则对象赋值bizappId、subSysId
	 * 
	 * @param ruleMetadata
	 */
	private static void setBizappId(BalanceUpdateRuleMetadata ruleMetadata) {
		// Fills the ids only when bizappId is blank; if the source entity has no design row, the
		// rule is left unchanged.
		if (StringUtils.isBlank(ruleMetadata.getBizappId())) {
			String sql = "SELECT FNumber, FSubsysId, FBizAppId FROM t_meta_entitydesign WHERE FNumber = ?";
			SqlParameter[] params = { new SqlParameter(":FNumber", Types.VARCHAR, ruleMetadata.getRuleElement().getSourceEntityNumber()) };
			ResultSetHandler<Object> action = new ResultSetHandler<Object>() {
				@Override
				public Object handle(ResultSet rs) throws Exception {
					if (rs.next()) {
						int subSysId = rs.getInt("FSubsysId");
						String bizAppId = rs.getString("FBizAppId");
						ruleMetadata.setSubSysId(subSysId);
						ruleMetadata.setBizappId(bizAppId);
					}
					return null;
				}
			};
			DB.query(DBRoute.meta, sql, params, action);
		}
	}
	
	/**
	 * 根据普通/扩展规则分别更新版本
	 * @param ruleMetadata
	 */
	private static void updateVersion(BalanceUpdateRuleMetadata ruleMetadata) {
		// devType "2" bumps extVersion and any other type bumps oriVersion, e.g. oriVersion 4
		// becomes 5.
		if(ruleMetadata.getDevType().equals("2")) {
			long extVersion = ruleMetadata.getRuleElement().getExtVersion() + 1;
			ruleMetadata.getRuleElement().setExtVersion(extVersion);
		}else {
			long version = ruleMetadata.getRuleElement().getOriVersion() + 1;
			ruleMetadata.getRuleElement().setOriVersion(version);
		}
	}

	/**
	 * Collects the non-blank update and rollback operation keys of all rules, removes duplicates
	 * and saves them as the CallBalanceUpdate rule set of the entity. For example, updates "save"
	 * and "save" with rollback "unaudit" give {save, unaudit}. Nothing is saved when no key is
	 * found.
	 */
	public static void updateRuleBizOp(String entityNumber, List<BalanceUpdateRuleElement> rules) {
		String op = null;
		StringBuilder opKeyStr = new StringBuilder();
		for (BalanceUpdateRuleElement rule : rules) {
			op = rule.getUpdate();
			if (StringUtils.isNotBlank(op)) {
				opKeyStr.append(',').append(op);
			}
			op = rule.getRollback();
			if (StringUtils.isNotBlank(op)) {
				opKeyStr.append(',').append(op);
			}
		}

		// The leading ',' makes the first element empty, which the blank check below drops.
		String[] opArr = opKeyStr.toString().split(",");
		Set<String> opKeys = new HashSet<>();
		for (String opKey : opArr) {
			if (StringUtils.isNotBlank(opKey)) {
				opKeys.add(opKey);
			}
		}

		if (!opKeys.isEmpty()) {
			OpBizRuleSetWriter.saveOpBizRuleSet(entityNumber, OPBIZRULE, new ArrayList<>(opKeys));
		}
	}

}
