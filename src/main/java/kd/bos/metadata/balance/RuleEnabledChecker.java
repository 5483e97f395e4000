/*
 * Validates rules when the operation type is enable. Each rule's metadata is loaded by id and its
 * rule element is checked. Every Error-type check message becomes an Error-level message on that
 * entity, keyed by the message's full check point.
 */
package kd.bos.metadata.balance;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CheckMessage;
import kd.bos.entity.botp.CheckMessageType;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 规则启用状态改变时，校验
 */
class RuleEnabledChecker extends AbstractValidator {

	/**
	 * Set by initializeConfiguration only for the enable operation type; otherwise validate does
	 * nothing.
	 */
	boolean check = false;

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		if (StringUtils.equalsIgnoreCase("enable", getOperateType())) {
			this.check = true;
		}
	}

	@Override
	public void validate() {
		if (!this.check) {
			return;
		}

		// 启用前校验规则（规则校验）

		BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();

		for (ExtendedDataEntity dataEntity : dataEntities) {
			String ruleId = (String) dataEntity.getDataEntity().getPkValue();
			BalanceUpdateRuleMetadata ruleMeta = reader.loadMeta(ruleId, true);
			CheckResult checkResult = new CheckResult();
			ruleMeta.getRuleElement().check(null, checkResult);
			if (!checkResult.isPass()) {
				for (CheckMessage msg : checkResult.getMessages()) {
					// Other message types from the check are dropped here, so they never block
					// enabling.
					if (msg.getMsgType() == CheckMessageType.Error) {
						addMessage(dataEntity, msg.getCheckPoint().getFullPoint(), msg.getMessage(),
								ErrorLevel.Error);
					}
				}
			}
		}

	}

}
