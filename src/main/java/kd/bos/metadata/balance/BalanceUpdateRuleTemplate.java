/*
 * Creates blank balance update rules and converts rule metadata to and from maps, XML diffs and
 * JSON. A single MetadataSerializer for the "BalanceUpdateModel" model, built in the constructor,
 * backs every conversion. The JSON methods wrap that serializer's binder in a new DcJsonSerializer
 * on each call.
 */
package kd.bos.metadata.balance;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.db.DB;
import kd.bos.metadata.dao.MetadataSerializer;

public class BalanceUpdateRuleTemplate {
	/**
	 * Shared by all conversion methods of this instance and set once in the constructor.
	 */
	private MetadataSerializer metaSerializer = null;

	/**
	 * Constructor
	 */
	public BalanceUpdateRuleTemplate() {
		metaSerializer = new MetadataSerializer("BalanceUpdateModel");
	}

	/**
	 * 创建空的balanceUpdateRule（会创建id与number）
	 * 
	 * @return
	 */
	public BalanceUpdateRuleMetadata CreateBlankRule() {
		BalanceUpdateRuleMetadata ruleMetadata = new BalanceUpdateRuleMetadata();
		// The id comes from a global long generator, and the number copies it, so a new rule has
		// identical id and number, e.g. both "123".
		ruleMetadata.setId(String.valueOf(DB.genGlobalLongId()));
		ruleMetadata.setNumber(ruleMetadata.getId());
		LocaleString name = new LocaleString();
		name.setItem("zh_CN", ResManager.loadKDString("余额更新规则", "BalanceUpdateRuleTemplate_0", "bos-metadata"));// CREATE
																													// RULE:默认名称
		ruleMetadata.setName(name);
		// "0" marks an ordinary rule, unlike the "2" that marks extensions elsewhere.
		ruleMetadata.setDevType("0");// 0为普通
		ruleMetadata.setSubSysId(0);
		ruleMetadata.setBizappId("");// create rule 默认为空
		return ruleMetadata;
	}

	/**
	 * 序列化BalanceRule元数据模型到MAP
	 * 
	 * @param meta
	 *            : 元数据模型
	 * @return 描述元数据的MAP
	 */
	public Map<String, Object> serializeToMap(BalanceUpdateRuleMetadata meta) {
		return metaSerializer.serializeToMap(meta);
	}

	/**
	 * 从map反序列化成BalanceRuleMetaModel
	 * 
	 * @param metaMap
	 *            : 存储元数据的map
	 * @return
	 */
	public BalanceUpdateRuleMetadata deserializeFromMap(Map<String, Object> metaMap, Object baseObject) {
		return (BalanceUpdateRuleMetadata) metaSerializer.deserializeFromMap(metaMap, baseObject);
	}

	/**
	 * 规则对象之间构建差异xml
	 * 
	 * @param metadata
	 * @param baseMetadata
	 * @return
	 */
	public String buildDiffXml(BalanceUpdateRuleMetadata metadata, BalanceUpdateRuleMetadata baseMetadata,
			boolean onlyLocaleValue) {
		// baseMetadata is the reference that the diff is built against; onlyLocaleValue is passed
		// through unchanged.
		return metaSerializer.buildDiffXml(metadata, baseMetadata, onlyLocaleValue);
	}

	/**
	 * 规则XML与基础规则生成规则对象
	 * 
	 * @param diffXml
	 * @param baseMetadata
	 * @return
	 */
	public BalanceUpdateRuleMetadata getMetadata(String diffXml, BalanceUpdateRuleMetadata baseMetadata) {
		// The inverse of buildDiffXml: the diff is applied onto baseMetadata to rebuild the full
		// rule.
		return (BalanceUpdateRuleMetadata) metaSerializer.deserializeFromXml(diffXml, baseMetadata);
	}

	public String serializeToJSONString(BalanceUpdateRuleMetadata metadata, BalanceUpdateRuleMetadata baseMetadata) {
		DcJsonSerializer jsonSerializer = new DcJsonSerializer(metaSerializer.getBinder());
		// Locale values are written in full mode; deserializeFromJSONString does not set this
		// flag.
		jsonSerializer.setIsLocaleValueFull(true);
		return jsonSerializer.serializeToString(metadata, baseMetadata);
	}

	public Object deserializeFromJSONString(String json, BalanceUpdateRuleMetadata baseMetadata) {
		DcJsonSerializer jsonSerializer = new DcJsonSerializer(metaSerializer.getBinder());
		return jsonSerializer.deserializeFromString(json, baseMetadata);
	}

}
