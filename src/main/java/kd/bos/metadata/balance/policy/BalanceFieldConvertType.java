/*
 * Lists how a mapped balance field gets its value, each constant carrying a fixed integer code
 * from 0 to 4.
 */
package kd.bos.metadata.balance.policy;

public enum BalanceFieldConvertType {

	SourceField(0),//来源字段
	SourceFieldFormula(1),//来源字段计算公式
	ByCondition(2),//按条件取值
	BalanceOtherField(3),//余额表字段
	SysDefault(4);//系统默认值

	int value;
	
	private BalanceFieldConvertType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}

}
