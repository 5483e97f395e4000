/*
 * Web API that resolves "appNumber" to an application id and returns a map from FID to FNUMBER for
 * every balance update rule design of that application in the meta database.
 */
package kd.bos.biz.balance.openapi.metal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class QueryBalRuleIdPlugin implements IBillWebApiPlugin {
	public ApiResult doCustomService(Map<String, Object> params) {
		try {
			String appNum = String.valueOf(params.get("appNumber"));
			String appId = BizAppServiceHelp.getAppIdByAppNumber(appNum);
			String sql = "SELECT FID,FNUMBER FROM t_bal_updateruledesign WHERE fbizappid = ?";
			// Try-with-resources closes the DataSet once the rows have been read.
			try (DataSet idData = DB.queryDataSet("kd.bos.biz.balance.openapi.metal.QueryBalRuleIdPlugin.doCustomService",
					DBRoute.meta, sql, new Object[] { appId })) {
				Map<String, String> ids = new HashMap<>(128);
				for (Row row : idData) {
					// If two rows shared an FID, the later FNUMBER would replace the earlier one.
					ids.put(row.getString("FID"), row.getString("FNUMBER"));
				}
				return ApiResult.success(ids);
			}
		} catch (Exception e) {
			// Any exception, from the app lookup or the query, is wrapped by ApiResult.ex.
			return ApiResult.ex(e);
		}
	}
}
