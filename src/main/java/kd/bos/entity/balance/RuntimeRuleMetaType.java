/*
 * Maps kinds of rule metadata to short codes. Others (99) is the fallback for any code that
 * matches no constant.
 */
package kd.bos.entity.balance;

@Deprecated
public enum RuntimeRuleMetaType {
	UpdateRule(1), Others(99);
	private short value;

	private RuntimeRuleMetaType(int value) {
		this.value = (short) value;
	}

	public short getValue() {
		return value;
	}

	public static RuntimeRuleMetaType valueOf(short value) {
		for (RuntimeRuleMetaType item : values()) {
			if (item.getValue() == value)
				return item;
		}
		return Others;
	}

	/**
	 * Narrows the int to short before matching, so a value outside the short range wraps first:
	 * 65537 becomes 1 and gives UpdateRule.
	 */
	public static RuntimeRuleMetaType valueOf(int value) {
		return valueOf((short) value);
	}
}
