package kd.bos.metadata.balance;

/**
 * A field of a balance table that carries a biz data type (see BizDataType numbers).
 */
public interface IBalanceField {

	String getBizDataType();
}
