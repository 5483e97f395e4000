/*
 * Operation service plugin that handles enable, disable and delete on balance update rules. It
 * asks for the id, dev type, master, app and source entity fields to be loaded and adds a checker
 * for enable and for delete. Inside the transaction, enable and disable write custom status "1" or
 * "2" to the status table. Delete removes the rules, rebinds the operations of each affected
 * source entity and then deletes their status rows. After enable or disable, runtime metadata is
 * rebuilt once per rule, using the master's id for extension rules.
 */
package kd.bos.metadata.balance;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 余额更新规则业务实体操作插件，主要处理禁用、启用、删除
 *
 */
public class BalanceUpdateRuleOpPlugin extends AbstractOperationServicePlugIn {
	private static final String KEY_FID = "fid";
	private static final String KEY_DEVTYPE = "devtype";
	private static final String KEY_MASTERID = "masterid";
	private static final String KEY_BIZAPP = "bizappid";
	private static final String KEY_SOURCEENTITYNUMBER = "sourceentitynumber";
	/**
	 * Status table named literally here; it holds one FID and FCustStatus row per rule.
	 */
	private static final String TABLE_CUSTSTATUS = "T_BAL_UpdateRuleDesign_S";
	private static final String ENABLE_STR = "enable";
  
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add(KEY_FID);
		e.getFieldKeys().add(KEY_DEVTYPE);
		e.getFieldKeys().add(KEY_MASTERID);
		e.getFieldKeys().add(KEY_BIZAPP);
		e.getFieldKeys().add(KEY_SOURCEENTITYNUMBER);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Disable gets no validator, and the operation type is compared ignoring case.
		String opType = (String) this.operateMeta.get("type");
		if (StringUtils.equalsIgnoreCase(ENABLE_STR, opType)) {
			e.addValidator(new RuleEnabledChecker());
		} else if (StringUtils.equalsIgnoreCase("delete", opType)) {
			e.addValidator(new RuleDeleteChecker());
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		Set<String> entityNumbers = new HashSet<>(16);
		List<String> ruleIds = new ArrayList<>(16);
		for (DynamicObject obj : e.getDataEntities()) {
			ruleIds.add((String) obj.getPkValue());
			// The source entity is a reference; its "id" value goes into a set so each entity is
			// rebound only once.
			if (obj.getDynamicObject(KEY_SOURCEENTITYNUMBER)!=null) {
				entityNumbers.add(obj.getDynamicObject(KEY_SOURCEENTITYNUMBER).getString("id"));
			}
		}
		String opType = (String) this.operateMeta.get("type");

		if (StringUtils.equalsIgnoreCase(ENABLE_STR, opType)) {
			updateCustStatus(ruleIds, "1");
		} else if (StringUtils.equalsIgnoreCase("disable", opType)) {
			updateCustStatus(ruleIds, "2");
		} else if (StringUtils.equalsIgnoreCase("delete", opType)) {
			// The rules are deleted before the rule lists are reloaded in updateRuleBizOp, and the
			// status rows are removed last.
			BalanceUpdateRuleWriter.delete(ruleIds.toArray(new String[ruleIds.size()]));
			updateRuleBizOp(entityNumbers);
			deleteCustStatus(ruleIds);
		}
	}
	/**
	 * 更新业务实体操作
	 */
	private void updateRuleBizOp(Set<String> entityNumbers) {
		List<BalanceUpdateRuleElement> rules = null;
		for (String entityNumber : entityNumbers) {
			rules = BalanceUpdateRuleReader.loadRulesBySrcBill(entityNumber);
			BalanceUpdateRuleWriter.updateRuleBizOp(entityNumber, rules);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Compared case-sensitively here, while beginOperationTransaction ignores case.
		if (StringUtils.equals(ENABLE_STR, (String)this.operateMeta.get("type"))
				|| StringUtils.equals("disable", (String)this.operateMeta.get("type"))) {
			Set<String> masterIds = new HashSet<>();
			for (DynamicObject dataEntity : e.getDataEntities()) {
				String ruleId = (String) dataEntity.getPkValue();
				String devType = dataEntity.getString(KEY_DEVTYPE);
				DynamicObject masterObj = dataEntity.getDynamicObject(KEY_MASTERID);
				// An extension rule with a master rebuilds the master; two extensions of the same
				// master add one id to the set, so that master is rebuilt once.
				if (StringUtils.isNotBlank(devType) && devType.equals("2")
						&& masterObj != null) {
					masterIds.add((String) masterObj.getPkValue());
				} else {
					masterIds.add(ruleId);
				}
			}
			for (String ruleId : masterIds) {
				BalanceUpdateRuleWriter.rebuildRuntimeMetaById(ruleId);
			}
		}
	}

	/**
	 * 修改自定义状态
	 */
	private void updateCustStatus(final List<String> ruleIds, String status) {
		// An empty list returns without querying, avoiding an "IN ()" clause.
		if (ruleIds.isEmpty()) {
			return;
		}
		
		// Ids that already have a row are updated and the rest are inserted: for ids A and B where
		// only A has a row, B is inserted with the status and A is updated.
		final String sqlExists = "select FID from %s where FId in (%s) ";
		List<String> list = new ArrayList<>(10);
		final SqlParameter[] params = new SqlParameter[ruleIds.size()];
		for (int i=0; i<ruleIds.size(); i++) {
			list.add("?");
			params[i] = new SqlParameter(":FId" + String.valueOf(i), Types.VARCHAR, ruleIds.get(i));
		}
		String sql = String.format(sqlExists, TABLE_CUSTSTATUS, StringUtils.join(list.toArray(), ","));
		final ResultSetHandler<Set<String>> action = new ResultSetHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws Exception {
				Set<String> idSet = new HashSet<>(16);
				while (rs.next()) {
					idSet.add(rs.getString(1));
				}
				return idSet;
			}
		};
		Set<String> existsRuleIds = DB.query(DBRoute.meta, sql, params, action);
		List<String> insertRuleIds = new ArrayList<>();
		for (String ruleId : ruleIds) {
			if (!existsRuleIds.contains(ruleId)) {
				insertRuleIds.add(ruleId);
			}
		}
		if (!insertRuleIds.isEmpty()) {
			String strInsertSQL = "INSERT INTO " + TABLE_CUSTSTATUS + " (FID, FCustStatus) VALUES (?, ?) ";  
			List<Object[]> insertParams = new ArrayList<>(10);
			for (String ruleId : insertRuleIds) {
				SqlParameter[] sqlParams = new SqlParameter[2];  
				sqlParams[0] = new SqlParameter(":FId", Types.VARCHAR, ruleId);
				sqlParams[1] = new SqlParameter(":FCustStatus", Types.CHAR, status);
				insertParams.add(sqlParams);
			}

			// One batch call inserts every missing row, each with its own FId and status
			// parameters.
			DB.executeBatch(DBRoute.meta, strInsertSQL, insertParams);
		}

		if (!existsRuleIds.isEmpty()) {
			String strUpdateSQL = "Update " + TABLE_CUSTSTATUS + " SET FCustStatus = ? WHERE FID = ? ";  
			List<Object[]> updateParams = new ArrayList<>(existsRuleIds.size());
			for (String ruleId : existsRuleIds) {
				SqlParameter[] sqlParams = new SqlParameter[2];  
				sqlParams[0] = new SqlParameter(":FCustStatus", Types.CHAR, status);
				sqlParams[1] = new SqlParameter(":FId", Types.VARCHAR, ruleId);
				updateParams.add(sqlParams);
			}

			// Updates are batched over the ids found by the query, not over the input list.
			DB.executeBatch(DBRoute.meta, strUpdateSQL, updateParams);
		}
	}
	
	/**
	 * 删除自定义状态记录
	 */
	private void deleteCustStatus(List<String> ruleIds) {
		// An empty list returns without issuing a DELETE with an empty IN clause.
		if (ruleIds.isEmpty()) {
			return;
		}
		final String sql = "DELETE FROM %s WHERE FID IN (%s)";
		List<String> list = new ArrayList<>(10);
		final SqlParameter[] params = new SqlParameter[ruleIds.size()];
		for (int i=0; i<ruleIds.size(); i++) {
			list.add("?");
			params[i] = new SqlParameter(":FId" + String.valueOf(i), Types.VARCHAR, ruleIds.get(i));
		}
		String strSql = String.format(sql, TABLE_CUSTSTATUS, StringUtils.join(list.toArray(), ","));

		DB.execute(DBRoute.meta, strSql, params);
	}

}
