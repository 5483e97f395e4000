/*
 * Keeps the custom enable status of balance update rules in a status table (the design table's
 * alias plus "_S") and writes the runtime metadata of rules. save upserts the status row and
 * afterReadMeta loads it back onto the rule element, defaulting to "1". saveRuntimeMeta resolves
 * an extension rule (dev type "2") to its master and clears the distributed caches. It then builds
 * the runtime entries and returns early if any collected error has level 2; otherwise it replaces
 * the stored runtime rows in one transaction and rebinds the source entity's operations. delete
 * clears caches best-effort before removing the runtime rows, and both entity types are resolved
 * lazily into shared static fields.
 */
package kd.bos.metadata.balance;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.IMetadataDaoPlugIn;
import kd.bos.metadata.exception.ErrorInfo;

public class BalanceUpdateRuleMetaDaoPlugin implements IMetadataDaoPlugIn {
	
	/**
	 * ORM type of the design table, resolved once by getDesignMetaType; its alias is also the base
	 * name of the "_S" status table.
	 */
	private static IDataEntityType designMetaType;
	private static IDataEntityType runtimeMetaType;
	/**
	 * Build errors gathered by saveRuntimeMeta and checked by hasBuildError; nothing in this class
	 * clears the list, so entries stay for the lifetime of the instance.
	 */
	private List<ErrorInfo> errors = new ArrayList<>();
	
	/**
	 * Synchronized and static, so concurrent first calls all share one resolved type.
	 */
	private synchronized static IDataEntityType getDesignMetaType() {
		if (designMetaType == null) {
			designMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
		}
		return designMetaType;
	}
	
	private synchronized static IDataEntityType getRuntimeMetaType() {
		if (runtimeMetaType == null) {
			runtimeMetaType = OrmUtils.getDataEntityType(RuntimeBalanceUpdateRuleMeta.class);
		}
		return runtimeMetaType;
	}

	@Override
	public HashSet<String> loadDisableExtend(HashSet<String> extObjectIds) {
		HashSet<String> disableIds = new HashSet<>();
		// An empty input returns an empty set without querying, which also avoids building an "IN
		// ()" clause.
		if (extObjectIds.size() == 0) {
			return disableIds;
		}
		// One "?" per id: three ids give "FId IN (?,?,?)", bound as :FId0, :FId1 and :FId2 in
		// iteration order.
		List<String> placeholders = new ArrayList<>(extObjectIds.size());
		final SqlParameter[] params = new SqlParameter[extObjectIds.size()];
		int i = 0;
		for (String extObjectId : extObjectIds) {
			placeholders.add("?");
			params[i] = new SqlParameter(":FId" + String.valueOf(i), Types.VARCHAR, extObjectId);
			i++;
		}
		// Only ids whose status row holds something other than '1' are reported as disabled; ids
		// with no status row are not returned, which matches the "1" default applied by
		// loadStatus.
		final String sql = String.format("SELECT FId FROM %s_S WHERE FCustStatus <> '1' and FId IN (%s) ", getDesignMetaType().getAlias(), StringUtils.join(placeholders.toArray(), ","));
		final ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
			
			@Override
			public List<String> handle(ResultSet rs) throws Exception {
				List<String> list = new ArrayList<>(10);
				while (rs.next()) {
					String id = rs.getString("FId");
					list.add(id);
				}
				return list;
			}
		};
		List<String> list = DB.query(DBRoute.meta, sql, params, action);
		disableIds.addAll(list);
		return disableIds;
	}

	@Override
	public void save(AbstractMetadata[] metadatas) {
		// Only the custom status is written here, and each element must be a
		// BalanceUpdateRuleMetadata or the cast throws.
		for (AbstractMetadata metadata : metadatas) {
			saveStatus((BalanceUpdateRuleMetadata)metadata);
		}
	}

	@Override
	public void afterReadMeta(AbstractMetadata meta) {
		loadStatus((BalanceUpdateRuleMetadata)meta);
	}

	@Override
	public void saveRuntimeMeta(AbstractMetadata[] metadatas) {
		saveRuntimeMeta(false, metadatas);
	}

	@Override
	public void saveRuntimeMeta(boolean isDraft, AbstractMetadata[] metadatas) {
		BalanceUpdateRuleMetadata ruleMetadata = null;
		// Only the first BalanceUpdateRuleMetadata in the array is used; any later ones are
		// ignored.
		for (AbstractMetadata meta : metadatas) {
			if (meta instanceof BalanceUpdateRuleMetadata) {
				ruleMetadata = (BalanceUpdateRuleMetadata)meta;
				break;
			}
		}
		// 扩展规则：重新加载其主规则的完整元数据
		if (ruleMetadata != null && StringUtils.equals(ruleMetadata.getDevType(), "2")) {
			BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
			ruleMetadata = reader.loadMeta(ruleMetadata.getMasterId(), true);
		}
		// Nothing to build when the array held no rule metadata.
		if (ruleMetadata == null) {
			return;
		}
		
		// Runs before the build; the cache key comes from the stored runtime row, so the
		// previously saved number is evicted even if the rule's number has since changed.
		clearCache(ruleMetadata);
		List<RuntimeBalanceUpdateRuleMeta> runtimeMetas = ruleMetadata.buildRuntimeMetadata();
		// A draft save adds no new build errors, but errors already in the list still block the
		// write below.
		if (!isDraft) {
		   errors.addAll(ruleMetadata.getBuildErrors());
		}
		if (hasBuildError()) {
			return;
		}
		
		// Delete and save share one transaction: any throwable marks it for rollback and is
		// rethrown, so a failed save does not leave the rule's old runtime rows deleted.
		try (TXHandle txh = TX.required();) {
			try {
				BusinessDataWriter.delete(getRuntimeMetaType(), new Object[] {ruleMetadata.getId()});
				BusinessDataWriter.save(getRuntimeMetaType(), runtimeMetas.toArray());
			} catch (Throwable e) {
				txh.markRollback();
				throw e;
			}
		}
		
		// Reached only after the transaction closed without an exception.
		bindOperationService(ruleMetadata);
	}

	@Override
	public void delete(String id) {
		// Cache clearing is best-effort: a failure while reading the design row or clearing caches
		// is swallowed, so the runtime rows are still deleted.
		try {
			DesignBalanceRuleMeta designMeta = BusinessDataReader.read(id, getDesignMetaType(), false);
			if (designMeta != null) {
				clearCache(designMeta);
			}
		} catch (Throwable ignore) {}
		BusinessDataWriter.delete(getRuntimeMetaType(), new Object[] {id});
	}
	
	private boolean hasBuildError() {
		for (ErrorInfo errorInfo : errors) {
			// Level 2 is the only level that blocks the runtime write.
			if (errorInfo.getLevel() == 2) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取业务实体编码
	 */
	private static String readOldNumber(String id, IDataEntityType type) {
		// Returns the first column of the first matching row, or null when no row matches.
		final String sql = String.format("select FNumber from %s where FId = ? ", type.getAlias());
		final SqlParameter[] params = new SqlParameter[] {
			new SqlParameter(":FId", Types.VARCHAR, id)	
		};
		final ResultSetHandler<String> action = new ResultSetHandler<String>() {
			
			@Override
			public String handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getString(1);
				}
				return null;
			}
		};
		return DB.query(DBRoute.meta, sql, params, action);
	}

	/**
	 * 保存元数据时存储其他状态（自定义状态）
	 */
	private void saveStatus(final BalanceUpdateRuleMetadata meta) {
		// Check first, then write: an existing status row is updated, otherwise a new row is
		// inserted.
		final String sqlExists = String.format("select FID from %s_S where FId = ? ", getDesignMetaType().getAlias());
		final SqlParameter[] paramsExists = new SqlParameter[] {
			new SqlParameter(":FId", Types.VARCHAR, meta.getId())
		};
		final ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
			
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return true;
				}
				return false;
			}
		};
		boolean exists = DB.query(DBRoute.meta, sqlExists, paramsExists, action);
		String sql = null;
		SqlParameter[] params = null;
		if (exists) {
			sql = String.format("update %s_S set FCustStatus = ? where FId = ? ", getDesignMetaType().getAlias());
			params = new SqlParameter[] {
				new SqlParameter(":FCustStatus", Types.CHAR, meta.getRuleElement().getCustStatus()),
				new SqlParameter(":FId", Types.VARCHAR, meta.getId()),
			};
		}
		else {
			sql = String.format("insert into %s_S (FID, FCustStatus) values (?, ?)", getDesignMetaType().getAlias());
			params = new SqlParameter[] {
				new SqlParameter(":FId", Types.VARCHAR, meta.getId()),
				new SqlParameter(":FCustStatus", Types.CHAR, meta.getRuleElement().getCustStatus())
			};
		}
		DB.execute(DBRoute.meta, sql, params);
	}
	
	/**
	 * 加载元数据时加载其他状态（自定义状态），无记录时默认为"1"
	 */
	private boolean loadStatus(final BalanceUpdateRuleMetadata meta) {
		// When no status row exists the element's status is set to "1" and false is returned;
		// afterReadMeta ignores the return value.
		final String sql = String.format("select FCustStatus from %s_S where FId = ? ", getDesignMetaType().getAlias());
		final SqlParameter[] params = new SqlParameter[] {
			new SqlParameter(":FId", Types.VARCHAR, meta.getId())
		};
		final ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
			
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					String custStatus = rs.getString(1);
					meta.getRuleElement().setCustStatus(custStatus);
					return true;
				}
				meta.getRuleElement().setCustStatus("1");
				return false;
			}
		};
		return DB.query(DBRoute.meta, sql, params, action);
	}

	private void clearCache(BalanceUpdateRuleMetadata ruleMetadata) {
		String ruleId = ruleMetadata.getId();
		// For an extension rule the stored number is looked up by the master id in the runtime
		// table.
		if (ruleMetadata.getDevType().equals("2")) {
			ruleId = ruleMetadata.getMasterId();
		}
		String oldNumber = readOldNumber(ruleId, getRuntimeMetaType());
		// If no runtime row exists yet, for example when the rule was never built, the rule's
		// current number is used.
		if (StringUtils.isBlank(oldNumber)) {
			oldNumber =ruleMetadata.getNumber();
		}
		clearCache(oldNumber, ruleMetadata.getRuleElement().getBalanceTableNumber(),
				ruleMetadata.getRuleElement().getSourceEntityNumber());
	}

	private void clearCache(DesignBalanceRuleMeta designMeta) {
		String number = designMeta.getNumber();
		if (StringUtils.equals("2", designMeta.getDevType())) {
			// For an extension design row the master's number is read from the design table, with
			// no fallback when it is missing.
			number = readOldNumber(designMeta.getMasterId(), getDesignMetaType());
		}
		clearCache(number, designMeta.getBalanceTableNumber(), designMeta.getSourceEntityNumber());
	}
	
	/**
	 * Evicts three entries: the rule's own cache by number, the source entity's rule list and the
	 * balance table's rule list.
	 */
	private void clearCache(String number, String balanceTableNumber, String sourceEntityNumber) {
		BalanceRuleCacheUtils.removeRuleDistributeCache(number);
		BalanceRuleCacheUtils.removeBillRuleListDistributeCache(sourceEntityNumber);
		BalanceRuleCacheUtils.removeTableRuleListDistributeCache(balanceTableNumber);
	}
	
	private void bindOperationService(BalanceUpdateRuleMetadata ruleMetadata) {
		String entityNumber = ruleMetadata.getRuleElement().getSourceEntityNumber();
		List<BalanceUpdateRuleElement> rules = BalanceUpdateRuleReader.loadRulesBySrcBill(entityNumber);
		// The rule just saved is appended to the rules loaded for its source entity before that
		// entity's operation binding is rewritten.
		rules.add(ruleMetadata.getRuleElement());
		BalanceUpdateRuleWriter.updateRuleBizOp(entityNumber, rules);
	}

}
