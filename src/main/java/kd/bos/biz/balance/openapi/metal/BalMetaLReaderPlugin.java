/*
 * Web API that reads a balance update rule and returns its multilingual entries. readMeta loads
 * the rule and flattens every locale item map into one map, adding "isv" and "version".
 * doCustomService then moves those two keys to the top level of the reply, so "localeData" keeps
 * only the locale entries alongside "id" and a timestamp "ver".
 */
package kd.bos.biz.balance.openapi.metal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;

public class BalMetaLReaderPlugin implements IBillWebApiPlugin {

	private static final Log log = LogFactory.getLog(BalMetaLReaderPlugin.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String id = params.get("id").toString();
			Map<String, Object> localeItems = this.readMeta(id);
			result.put("id", id);
			result.put("ver", Long.valueOf(System.currentTimeMillis()).toString());

			// Removing these keys keeps them out of the localeData map that is returned below.
			result.put("isv", localeItems.remove("isv"));
			result.put("version", localeItems.remove("version"));

			result.put("localeData", localeItems);
		} catch (Exception e) {
			log.error("获取多语言词条失败：" + e.getMessage());
			return ApiResult.fail(ResManager.loadKDString("获取多语言词条失败：", "BalMetaLReaderPlugin_0",
					"bos-biz-balance") + e.getMessage());
		}
		return ApiResult.success(result);
	}

	private Map<String, Object> readMeta(String id) {
		Map<String, Object> result = new HashMap<String, Object>();
		BalanceUpdateRuleMetadata meta = new BalanceUpdateRuleReader().loadMeta(id, false);

		result.put("isv", meta.getIsv());

		// The original version of the rule element is returned as a string, for example 3 becomes
		// "3".
		long version = meta.getRuleElement().getOriVersion();

		result.put("version", String.valueOf(version));

		List<Map<String, ILocaleValue<?>>> list = meta.getLocaleItems();
		if (list != null) {
			// All locale maps are merged into one, so when two maps share a key the one that comes
			// later wins.
			for (Map<String, ILocaleValue<?>> localeItemsMap : list) {
				for (Map.Entry<String, ILocaleValue<?>> entry : localeItemsMap.entrySet()) {
					ILocaleValue<?> localeitem = entry.getValue();
					// Each value is cast to LocaleString before it is stored.
					result.put(entry.getKey(), (LocaleString) localeitem);
				}
			}
		}
		return result;
	}
}
