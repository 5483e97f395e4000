/*
 * Looks up, for a balance form number, which biz data type each field carries, by parsing the
 * ffields JSON stored in t_bal_balanceinfo on the meta route. Both public lookups call
 * loadBizDataTypes, which runs the query on each call. loadFieldByBizData groups field keys by
 * type, and loadBizData resolves the type of a single field. getInstance hands out one eagerly
 * created instance.
 */
package kd.bos.balance;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.balance.BizDataType;

@Deprecated
public class BalanceDataService {

	private static BalanceDataService instance = new BalanceDataService();

	public static BalanceDataService getInstance() {
		return BalanceDataService.instance;
	}

	/**
	 * Reads the ffields JSON of the balance info whose fnumber is formId and parses it into a map
	 * of field key to biz data type number. No stored row gives an empty map.
	 */
	private Map<String, String> loadBizDataTypes(String formId) {
		String sql = "SELECT ffields FROM t_bal_balanceinfo WHERE fnumber = ?";
		SqlParameter[] params = new SqlParameter[] { new SqlParameter(":fnumber", java.sql.Types.VARCHAR, formId) };
		ResultSetHandler<String> action = new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				String type = "";
				// If more than one row matches, the last row's ffields wins.
				while (rs.next()) {
					type = rs.getString("ffields");
				}
				return type;
			}
		};
		String bizDataType = DB.query(DBRoute.meta, sql, params, action);
		if (bizDataType.isEmpty()) {
			return new HashMap<String, String>();
		}
		return (Map<String, String>) SerializationUtils.fromJsonString(bizDataType, Map.class);
	}

	public Map<BizDataType, Set<String>> loadFieldByBizData(String formId, Set<BizDataType> filter) {
		Map<String, String> dataMap = loadBizDataTypes(formId);
		Map<BizDataType, Set<String>> result = new HashMap<BizDataType, Set<String>>();
		BizDataType bizType = null;
		Set<String> cols = null;
		for (Map.Entry<String, String> data : dataMap.entrySet()) {
			bizType = BizDataType.getType(data.getValue());
			// A null filter keeps every type. A field whose stored number matches no BizDataType
			// gets a null bizType, so it is kept only when filter is null or contains null, and it
			// is then grouped under a null key.
			if (filter != null && !filter.contains(bizType)) {
				continue;
			}
			cols = result.get(bizType);
			if (cols == null) {
				cols = new HashSet<String>();
				result.put(bizType, cols);
			}
			cols.add(data.getKey());
		}
		return result;
	}

	public BizDataType loadBizData(String formId, String field) {
		Map<String, String> data = loadBizDataTypes(formId);
		String type = data.get(field);
		// An unknown form or field gives a null type string, and getType then returns null.
		return BizDataType.getType(type);
	}
}
