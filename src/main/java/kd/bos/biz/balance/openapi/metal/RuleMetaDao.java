/*
 * Builds the deployable files for one balance update rule. It loads the rule's metadata by id and
 * serializes it into the base XML file. It then gathers every locale that occurs in any of the
 * rule's locale items and writes one JSON text file per locale.
 */
package kd.bos.biz.balance.openapi.metal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.deploy.DeployFile;

/**
 * 余额更新规则的部署文件：基础文件 {number}.bur 及每个语言一个 {number}.{locale}.bur
 */
class RuleMetaDao {

	private static final String EXT = "bur";

	/**
	 * The base file holds the rule's metadata XML; each locale file holds that locale's texts as a
	 * JSON map of locale item key to text.
	 */
	public static List<DeployFile> getUpdateRuleDeployFile(String id) {
		BalanceUpdateRuleMetadata meta = new BalanceUpdateRuleReader().loadMeta(id, false);
		String number = meta.getNumber();
		List<DeployFile> files = new ArrayList<>();
		MetadataSerializer serializer = new MetadataSerializer(meta.getModelType());
		files.add(new DeployFile(number + "." + EXT, serializer.buildDiffXml(meta, null, false)));

		List<Map<String, ILocaleValue<?>>> items = meta.getLocaleItems();
		// A TreeSet removes duplicate locales and sorts them, so the files come out in a stable
		// order.
		TreeSet<String> locales = new TreeSet<>();
		for (Map<String, ILocaleValue<?>> item : items) {
			for (ILocaleValue<?> value : item.values()) {
				// Each locale value is read as a map keyed by locale, and its keys are the locales
				// present.
				locales.addAll(((Map<String, ?>) value).keySet());
			}
		}
		for (String locale : locales) {
			// A TreeMap sorts the item keys, so the JSON has a stable key order. A key repeated
			// across items keeps the value from the last item.
			Map<String, Object> texts = new TreeMap<>();
			for (Map<String, ILocaleValue<?>> item : items) {
				for (Map.Entry<String, ILocaleValue<?>> entry : item.entrySet()) {
					texts.put(entry.getKey(), entry.getValue().getItem(locale));
				}
			}
			files.add(new DeployFile(number + "." + locale + "." + EXT, SerializationUtils.toJsonString(texts)));
		}
		return files;
	}
}
