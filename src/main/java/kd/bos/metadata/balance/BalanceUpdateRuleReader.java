/*
 * Reads balance update rule design metadata from the meta database. It loads whole rules through
 * MetadataReader, maps rule numbers to ids and back in T_BAL_UpdateRuleDesign, and finds rule ids
 * by source entity or by balance table. The by-balance and by-source-bill loaders first collect
 * matching ids with the runtime filter on, which drops rows whose FType is '2'. They then read
 * each id as runtime metadata and keep only its rule element. The number/id lookups return null
 * when no row matches.
 */
package kd.bos.metadata.balance;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.metadata.dao.MetadataReader;

/**
 * 余额表更新规则读工具类
 * 
 *
 */
public class BalanceUpdateRuleReader {
	/**
	 * 加载余额表更新规则元数据（非基础元数据）
	 * 
	 * @param id
	 * @return
	 */
	public BalanceUpdateRuleMetadata loadMeta(String id, boolean runtime) {
		// Delegates with isBaseMeta false, so the non-base form of the rule is read.
		return loadMeta(id, runtime, false);
	}

	/**
	 * 加载余额表更新规则
	 * 
	 * @param id
	 * @return 余额表更新规则领域模型对象
	 */
	public BalanceUpdateRuleMetadata loadMeta(String id, boolean runtime, boolean isBaseMeta) {
		// The design entity type tells MetadataReader which mapping to read with; the cast assumes
		// the reader builds a BalanceUpdateRuleMetadata for this type.
		IDataEntityType designerMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
		MetadataReader reader = new MetadataReader();
		return (BalanceUpdateRuleMetadata) reader.readMeta(id, designerMetaType, runtime, isBaseMeta);
	}
	
	/**
	 * 根据number获取ID
	 * @param number
	 * @return
	 */
	public static String getIdByNumber(String number) {
		// Only the first returned row is used, so if several rows share a number, the database's
		// row order decides which id wins.
		String sql = "select FID from T_BAL_UpdateRuleDesign where FNUMBER = ? ";
		// The single parameter fills the one '?' placeholder.
		SqlParameter[] params = { new SqlParameter(":FNUMBER", Types.VARCHAR, number) };
		ResultSetHandler<String> action = new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getString("FID");
				}
				return null;
			}
		};
		return DB.query(DBRoute.meta, sql, params, action);
	}
	
	/**
	 * 根据ID获取number
	 * @param id
	 * @return
	 */
	public static String getNumberById(String id) {
		String sql = "select FNUMBER from T_BAL_UpdateRuleDesign where FID = ? ";
		SqlParameter[] params = { new SqlParameter(":FID", Types.VARCHAR, id) };
		ResultSetHandler<String> action = new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					// Column index 1 is FNUMBER, the only selected column.
					return rs.getString(1);
				}
				return null;
			}
		};
		return DB.query(DBRoute.meta, sql, params, action);
	}
	
	/**
	 * 是否存在扩展规则
	 * @param id
	 * @return
	 */
	public boolean hadExtRules(String id) {
		IDataEntityType dType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
		// The rule's own design row is read first; a devType of "2" marks an extension, which
		// counts as having extensions without running the query.
		DesignBalanceRuleMeta designMeta = BusinessDataReader.read(id, dType, false);
		// 自身是扩展情况则直接返回true
		if(designMeta.getDevType().equals("2"))
			return true;
		// Otherwise the rule has extensions when at least one design row names it in FMasterId.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("SELECT FId ");
		sBuilder.append("FROM T_BAL_UpdateRuleDesign ");
		sBuilder.append("WHERE FMasterId = ? ");
		SqlParameter[] params = { new SqlParameter(":FMasterId", Types.VARCHAR, id) };
		ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws Exception {
				List<String> ids = new ArrayList<>(10);
				while (rs.next()) {
					String id = rs.getString("FId");
					ids.add(id);
				}
				return ids;
			}
		};
		List<String> extRuleIds = DB.query(DBRoute.meta, sBuilder.toString(), params, action);
		if(extRuleIds.size() > 0)
			return true;
		return false;
	}

	/**
	 * Runtime filtering is forced on, so extension rules never appear here; each rule comes back
	 * as its rule element.
	 */
	public static List<BalanceUpdateRuleElement> loadRulesByBalance(String balanceNumber) {
		List<String> ruleIds = loadRuleIdsByBalance(balanceNumber, true);
		return loadRules(ruleIds);
	}

	public static List<BalanceUpdateRuleElement> loadRulesBySrcBill(String srcEntityNumber) {
		List<String> ruleIds = loadRuleIdsBySrcBill(srcEntityNumber, true);
		return loadRules(ruleIds);
	}
	
	// 获取更新规则元数据模型
	private static List<BalanceUpdateRuleElement> loadRules(List<String> ruleIds) {
		if (ruleIds.isEmpty()) {
			return Collections.emptyList();
		}
		IDataEntityType designerMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
		MetadataReader reader = new MetadataReader();
		// 加载当前有效的规则参数
		List<BalanceUpdateRuleElement> rules = new ArrayList<>(ruleIds.size());
		for (String ruleId : ruleIds) {
			BalanceUpdateRuleMetadata metadata = (BalanceUpdateRuleMetadata) reader.readMeta(ruleId, designerMetaType, true, false);
			rules.add(metadata.getRuleElement());
		}
		return rules;
	}
	
	// 获取更新规则ids
	private static List<String> loadRuleIds(SqlParameter[] params, boolean runtime) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("SELECT FId ");
		sBuilder.append("FROM T_BAL_UpdateRuleDesign WHERE ");
		int index = 0;
		for (SqlParameter param : params) {
			if (index != 0) {
				sBuilder.append(" AND ");
			}
			sBuilder.append(param.getName().replace(":", "")).append(" = ?");
			index++;
		}
		// 排除扩展类型
		if (runtime) {
			if (index != 0) {
				sBuilder.append(" AND ");
			}
			sBuilder.append(" FType <> '2'");
		}
		ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws Exception {
				List<String> ids = new ArrayList<>(10);
				while (rs.next()) {
					String id = rs.getString("FId");
					ids.add(id);
				}
				return ids;
			}
		};
		return DB.query(DBRoute.meta, sBuilder.toString(), params, action);
	}
	
	public static List<String> loadRuleIdsBySrcBill(String srcEntityNumber, boolean runtime) {
		SqlParameter[] params = { new SqlParameter(":FSOURCEENTITYNUMBER", Types.VARCHAR, srcEntityNumber) };
		return loadRuleIds(params, runtime);
	}

	public static List<String> loadRuleIdsByBalance(String balanceNumber, boolean runtime) {
		SqlParameter[] params = { new SqlParameter(":FBALANCETABLENUMBER", Types.VARCHAR, balanceNumber) };
		return loadRuleIds(params, runtime);
	}
}
