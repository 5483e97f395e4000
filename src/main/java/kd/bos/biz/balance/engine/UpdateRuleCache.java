/*
 * Caches balance update rules per account, so repeated lookups by a balance entity or a source
 * bill avoid reloading rule metadata. Each lookup goes through getUpdateRuleIds. It compares the
 * shared rule version from BalanceRuleCacheUtils with the version last stored for the account plus
 * entity key and drops the id set when they differ. It reloads from BalanceUpdateRuleReader when
 * the set is absent or when any rule's balance table version has moved. getRules then turns the
 * ids into cached UpdateRule objects and applies an optional filter. All three static maps are
 * shared by every thread and account.
 */
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取配置的有效的更新规则
 */
public class UpdateRuleCache {

	// 缓存有效的updaterule id，key是账套id加实体编码
	private static final Map<String, Set<String>> CACHE_ENTITY_RULE_IDS = new ConcurrentHashMap<>();

	/**
	 * Rule objects keyed by account id plus rule id; a rule reached by both a bill lookup and a
	 * balance lookup shares one entry, and the last load overwrites it.
	 */
	private static final Map<String, UpdateRule> CACHE_RULE = new ConcurrentHashMap<>();

	/**
	 * Rule version last seen per account plus entity key; a mismatch with the shared version
	 * discards the cached id set.
	 */
	private static final Map<String, Long> CACHE_ENTITY_RULE_IDS_VERSION = new ConcurrentHashMap<>();

	public static List<UpdateRule> getUpdateRuleByBal(String balName) {
		return getUpdateRule(balName, false, null);
	}

	/**
	 * Rules for which the filter returns false are dropped; order follows the id set's iteration
	 * order.
	 */
	public static List<UpdateRule> getUpdateRuleByBal(String balName, IRuleFilter filter) {
		return getUpdateRule(balName, false, filter);
	}

	public static List<UpdateRule> getUpdateRuleByBill(String billName) {
		return getUpdateRule(billName, true, null);
	}

	public static List<UpdateRule> getUpdateRuleByBill(String billName, IRuleFilter filter) {
		return getUpdateRule(billName, true, filter);
	}

	/**
	 * 获取匹配期初余额和单据的更新规则
	 *
	 * @param balName  期初余额体实体
	 * @param billName 单据实体
	 * @return 更新规则
	 */
	public static List<UpdateRule> getUpdateRule(String balName, String billName) {

		// Both lookups also refill CACHE_RULE for this account, so the gets below find the rules.
		Set<String> balMatchIds = getUpdateRuleIds(balName, false);
		Set<String> billMatchIds = getUpdateRuleIds(billName, true);

		List<UpdateRule> rules = new ArrayList<>(balMatchIds.size());

		String accId = CacheKeyUtil.getAcctId();

		// Keeps ids present in both sets, e.g. balance {A,B} and bill {B,C} give [B]; a blank name
		// on either side yields an empty set and so an empty list.
		for (String id : balMatchIds) {
			if (billMatchIds.contains(id)) {
				rules.add(CACHE_RULE.get(accId + id));
			}
		}

		return rules;
	}

	private static Set<String> getUpdateRuleIds(String entityName, boolean loadByBill) {

		// A blank name touches no cache and returns a new empty set.
		if (StringUtils.isBlank(entityName)) {
			return new HashSet<>();
		}

		String accId = CacheKeyUtil.getAcctId();
		String entityNameKey = accId + entityName;

		Long version = BalanceRuleCacheUtils.getRuleVersion(entityName);
		// No shared version yet: one is created and recorded, and the id set is removed so it
		// reloads below.
		if (version == null) {
			CACHE_ENTITY_RULE_IDS.remove(entityNameKey);
			CACHE_ENTITY_RULE_IDS_VERSION.put(entityNameKey, BalanceRuleCacheUtils.updateRuleVersion(entityName));
		} else if (!version.equals(CACHE_ENTITY_RULE_IDS_VERSION.get(entityNameKey))) {
			CACHE_ENTITY_RULE_IDS.remove(entityNameKey);
			CACHE_ENTITY_RULE_IDS_VERSION.put(entityNameKey, version);
		}

		Set<String> ruleIds = CACHE_ENTITY_RULE_IDS.get(entityNameKey);

		// Even with a current rule version, a changed balance table version forces a full reload.
		if (ruleIds == null || isTbVersionChanged(ruleIds)) {
			List<BalanceUpdateRuleElement> ruleElements = loadByBill ? BalanceUpdateRuleReader.loadRulesBySrcBill(entityName) : BalanceUpdateRuleReader.loadRulesByBalance(entityName);
			ruleIds = new HashSet<>(ruleElements.size());

			UpdateRule rule = null;

			for (BalanceUpdateRuleElement ruleElement : ruleElements) {
				rule = UpdateRule.getUpdateRule(ruleElement);
				// The rule is stored before its id is published, so getRules can resolve every id
				// in the set.
				CACHE_RULE.put(accId + rule.getId(), rule);
				ruleIds.add(rule.getId());
			}
			CACHE_ENTITY_RULE_IDS.put(entityNameKey, ruleIds);
		}

		return ruleIds;
	}

	/**
	 * Returns true at the first rule whose balance table version differs from the current one; an
	 * empty set returns false. The local map fetches each balance number's version once, e.g.
	 * three rules on one table make one getBalTBVersion call.
	 */
	private static boolean isTbVersionChanged(Set<String> ruleIds) {

		Map<String, Long> versions = new HashMap<>(8);

		String tb = null;

		List<UpdateRule> rules = getRules(ruleIds, null);

		for (UpdateRule rule : rules) {

			tb = rule.getBalanceNo();
			Long version = versions.get(tb);
			if (version == null) {
				version = BalanceRuleCacheUtils.getBalTBVersion(tb);
				versions.put(tb, version);
			}

			if (!rule.getBalanceTB().getVersion().equals(version)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取余额更新规则
	 *
	 * @param entityName 实体或单据
	 * @param loadByBill 是否单据
	 * @return 余额更新规则
	 */
	private static List<UpdateRule> getUpdateRule(String entityName, boolean loadByBill, IRuleFilter filter) {

		Set<String> ids = getUpdateRuleIds(entityName, loadByBill);
		return getRules(ids, filter);
	}

	private static List<UpdateRule> getRules(Set<String> ids, IRuleFilter filter) {
		List<UpdateRule> rules = new ArrayList<>(ids.size());

		String accId = CacheKeyUtil.getAcctId();

		UpdateRule rule = null;
		for (String id : ids) {
			rule = CACHE_RULE.get(accId + id);

			// A null filter keeps every rule.
			if (filter != null && !filter.filter(rule)) {
				continue;
			}
			rules.add(rule);
		}
		return rules;
	}
}
