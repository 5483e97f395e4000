/*
 * Web API that writes translated multilingual entries back into a balance update rule.
 * doCustomService reads the rule id, the target languages (defaulting to en_US) and the locale
 * data, which arrives either as a map or as a compressed JSON string. updateLocaleRuleMeta loads
 * the rule, wraps each entry in its own single-key map, applies the list through LangWriter via
 * convertTo and restoreLang, and saves the rule. The serializer and tlangs fields are set during
 * each call and read by restoreLang, so tlangs must be set before updateLocaleRuleMeta runs.
 */
package kd.bos.biz.balance.openapi.metal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.lang.LangWriter;
import kd.bos.service.metadata.util.GzipUtils;

public class BalMetaLWriterPlugin implements IBillWebApiPlugin {

	private static final Log log = LogFactory.getLog(BalMetaLWriterPlugin.class);
	private MetadataSerializer serializer;
	private List<String> tlangs;
	/**
	 * This source language is paired with each target language in restoreLang.
	 */
	private String slang = "zh_CN";

	/**
	 * The serializer is created from the metadata's model type before restoreLang runs, because
	 * restoreLang needs its binder. The same meta object is returned.
	 */
	private AbstractMetadata convertTo(AbstractMetadata meta, List<Map<String, Map<String, Object>>> localeItemMap) {
		String modelType = meta.getModelType();
		this.serializer = new MetadataSerializer(modelType);
		this.restoreLang(meta, localeItemMap);
		return meta;
	}

	@Override
	public ApiResult doCustomService(Map<String, Object> localeDataMap) {
		try {
			String id = String.valueOf(localeDataMap.get("id"));
			this.tlangs = (List) localeDataMap.get("tlangs");
			// A missing or empty language list falls back to en_US only.
			if (this.tlangs == null || this.tlangs.isEmpty()) {
				this.tlangs = new ArrayList<>();
				this.tlangs.add("en_US");
			}
			// The flag goes through String.valueOf, so a missing value becomes "null" and reads as
			// false; only a case-insensitive "true" turns it on.
			Boolean isEncrypt = Boolean.valueOf(String.valueOf(localeDataMap.get("isEncrypt")));
			Map<String, Map<String, Object>> localeData = null;
			// When the flag is on, localeData is passed through GzipUtils.uncompress with utf-8
			// and parsed as JSON; when it is off, the map in the request is used as it is.
			if (isEncrypt) {
				localeData = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(
						GzipUtils.uncompress(localeDataMap.get("localeData").toString(), "utf-8"), Map.class);
			} else {
				localeData = (Map<String, Map<String, Object>>) localeDataMap.get("localeData");
			}
			this.updateLocaleRuleMeta(id, localeData);
		} catch (Exception e) {
			log.error("更新多语言词条失败：" + e.getMessage());
			return ApiResult.fail(ResManager.loadKDString("更新多语言词条失败：", "BalMetaLWriterPlugin_0",
					"bos-biz-balance") + e.getMessage());
		}

		return ApiResult.success(
				ResManager.loadKDString("更新多语言词条成功", "BalMetaLWriterPlugin_1", "bos-biz-balance"));
	}

	private void restoreLang(AbstractMetadata metadata, List<Map<String, Map<String, Object>>> localeItems) {
		LangWriter writer = new LangWriter(this.serializer.getBinder(), metadata, localeItems);
		writer.setLoaceValue(this.tlangs);
		// setNullLoaceValue is called once for each target language, each time paired with the
		// source language.
		for (String tlang : this.tlangs) {
			writer.setNullLoaceValue(tlang, this.slang);
		}
	}

	private void updateLocaleRuleMeta(String id, Map<String, Map<String, Object>> itemdatas) {
		BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
		BalanceUpdateRuleMetadata meta = reader.loadMeta(id, false);
		List<Map<String, Map<String, Object>>> items = new ArrayList<>();
		this.buildLocaleItem(itemdatas, items);
		this.convertTo(meta, items);
		// The rule is saved only after convertTo has written the locale values into meta.
		BalanceUpdateRuleWriter.save(meta);
	}

	private void buildLocaleItem(Map<String, Map<String, Object>> itemdatas,
			List<Map<String, Map<String, Object>>> items) {
		// For example, {"a":{...},"b":{...}} becomes [{"a":{...}},{"b":{...}}], one single-entry
		// map per key.
		for (Map.Entry<String, Map<String, Object>> item : itemdatas.entrySet()) {
			Map<String, Map<String, Object>> map = new HashMap<>();
			map.put(item.getKey(), item.getValue());
			items.add(map);
		}
	}
}
