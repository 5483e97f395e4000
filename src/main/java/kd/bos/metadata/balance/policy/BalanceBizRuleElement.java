/*
 * Describes one balance business rule: an optional precondition, an action id and run class, and
 * the actions for a true or false outcome, ordered by seq and switchable by an enabled flag. The
 * id is created on first read, so a new element gets a key without an explicit set. check
 * validates only the precondition, under a checkpoint named from the description or, failing that,
 * from the sequence number; BalanceBizRulePolicy calls it once per element.
 */
package kd.bos.metadata.balance.policy;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CheckPoint;
import kd.bos.entity.botp.CheckResult;

public class BalanceBizRuleElement implements Serializable {

	private static final long serialVersionUID = -8861519043973151256L;
	private String id;
	private int seq;
	/**
	 * Starts true to match the DefaultValueAttribute on isEnabled, so a new element and one read
	 * without this property agree.
	 */
	private boolean enabled = true;
	private BalanceCondition preCondition;
	private String actionId;
	private String runActionClass;
	private String trueAction;
	private String falseAction;
	/**
	 * Starts as an empty LocaleString, so check falls back to the sequence label only after
	 * setDescription(null).
	 */
	private LocaleString description = new LocaleString();

	@SimplePropertyAttribute(isPrimaryKey = true)
	public String getId() {
		// The getter assigns a fresh Uuid16 when the id is null or blank and keeps it, so later
		// calls return that same id; setting a blank id makes the next read generate a new one.
		if (StringUtils.isBlank(id)) {
			id = Uuid16.create().toString();
		}
		return id;
	}

	public void setId(String value) {
		id = value;
	}

	@SimplePropertyAttribute
	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	@SimplePropertyAttribute(name = "Enabled")
	@DefaultValueAttribute("true")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@ComplexPropertyAttribute
	public BalanceCondition getPreCondition() {
		return preCondition;
	}

	public void setPreCondition(BalanceCondition preCondition) {
		this.preCondition = preCondition;
	}

	@SimplePropertyAttribute
	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	@SimplePropertyAttribute
	public String getRunActionClass() {
		return runActionClass;
	}

	public void setRunActionClass(String runActionClass) {
		this.runActionClass = runActionClass;
	}

	@SimplePropertyAttribute
	public LocaleString getDescription() {
		return description;
	}

	public void setDescription(LocaleString description) {
		this.description = description;
	}

	@SimplePropertyAttribute
	public String getTrueAction() {
		return trueAction;
	}

	public void setTrueAction(String trueAction) {
		this.trueAction = trueAction;
	}

	@SimplePropertyAttribute
	public String getFalseAction() {
		return falseAction;
	}

	public void setFalseAction(String falseAction) {
		this.falseAction = falseAction;
	}

	public void check(MainEntityType mainType, CheckPoint parentPoint, CheckResult checkResult) {
		// Without a description the label is the localized rule pattern with seq substituted; for
		// seq 3 the 3 fills the placeholder.
		String bizRuleDesc = description == null
				? String.format(ResManager.loadKDString("规则%s", "BalanceBizRuleElement_1", "bos-metadata"), seq)
				: description.toString();
		// Nesting under parentPoint groups anything the precondition reports under this rule's
		// label.
		CheckPoint checkPoint = new CheckPoint(parentPoint, bizRuleDesc);
		// With no precondition the checkpoint is still created, but nothing further is checked for
		// this rule.
		if (preCondition != null) {
			preCondition.check(mainType, checkPoint, checkResult);
		}
	}
}
