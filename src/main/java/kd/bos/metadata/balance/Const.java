package kd.bos.metadata.balance;

/**
 * 余额表元数据常量
 * 
 *
 */
public interface Const {
	/** 应用子系统：余额表 */
	String SYS_TYPE = "bos-bal-metadata";
}
