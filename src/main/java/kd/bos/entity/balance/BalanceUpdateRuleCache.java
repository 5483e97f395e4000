/*
 * Fetches balance update rules as JSON strings from the MetadataService and deserializes each one
 * into a BalanceUpdateRule, by rule number, by source bill entity, or by balance table. Nothing is
 * held between calls, so each call asks the service again. Blank strings are skipped, so a
 * returned list can be shorter than what the service gave.
 */
package kd.bos.entity.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.balance.model.BalanceUpdateRule;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

@Deprecated
public class BalanceUpdateRuleCache {

	public static BalanceUpdateRule loadRule(String ruleNumber) {
		MetadataService service = (MetadataService) ServiceFactory.getService(MetadataService.class);
		String ruleString = service.loadBalanceRule(ruleNumber);
		BalanceUpdateRule rule = null;
		// A blank string yields null rather than a deserialization error.
		if (StringUtils.isNotBlank(ruleString)) {
			rule = SerializationUtils.fromJsonString(ruleString, BalanceUpdateRule.class);
		}
		return rule;
	}

	public static List<BalanceUpdateRule> loadRulesByBill(String sourceEntityNumber) {
		MetadataService service = (MetadataService) ServiceFactory.getService(MetadataService.class);
		List<String> ruleStrings = service.loadBalanceRuleByBill(sourceEntityNumber);
		List<BalanceUpdateRule> rules = new ArrayList<BalanceUpdateRule>();
		for (String ruleString : ruleStrings) {
			if (StringUtils.isNotBlank(ruleString)) {
				BalanceUpdateRule rule = SerializationUtils.fromJsonString(ruleString, BalanceUpdateRule.class);
				rules.add(rule);
			}
		}
		return rules;
	}

	/**
	 * Unlike the other two loaders, this one is an instance method, so callers need an object to
	 * call it.
	 */
	public List<BalanceUpdateRule> loadRulesByBalanceTable(String balanceTableNumber) {
		MetadataService service = (MetadataService) ServiceFactory.getService(MetadataService.class);
		List<String> ruleStrings = service.loadBalanceRuleByBalTable(balanceTableNumber);
		List<BalanceUpdateRule> rules = new ArrayList<BalanceUpdateRule>();
		for (String ruleString : ruleStrings) {
			if (StringUtils.isNotBlank(ruleString)) {
				BalanceUpdateRule rule = SerializationUtils.fromJsonString(ruleString, BalanceUpdateRule.class);
				rules.add(rule);
			}
		}
		return rules;
	}
}
