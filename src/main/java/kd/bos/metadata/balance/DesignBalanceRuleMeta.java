/*
 * ORM-mapped design row of a balance update rule, stored in T_BAL_UpdateRuleDesign on the sys.meta
 * route. It adds source entity number, balance table number, modifier, modify date and system
 * status columns to the inherited design fields.
 */
package kd.bos.metadata.balance;

import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.metadata.DesignMeta;

/**
 * 余额表更新规则设计元数据
 * 
 *
 */
@DataEntityTypeAttribute(tableName = "T_BAL_UpdateRuleDesign", dbRouteKey = "sys.meta")
public class DesignBalanceRuleMeta extends DesignMeta {
	private static final long serialVersionUID = 901952369244562382L;
	
	private String sourceEntityNumber;
	private String balanceTableNumber;
	private Long modifierId;
	private Date modifyDate;
	private String sysStatus;
	
	/**
	 * Overridden only to mark the subsystem id as not stored in this table.
	 */
	@Override
	@SimplePropertyAttribute(isDbIgnore = true)
	public Integer getSubSysId() {
		return super.getSubSysId();
	}
	
	/**
	 * FSourceEntityNumber is the column that the reader's source-bill lookup filters on.
	 */
	@SimplePropertyAttribute(alias = "FSourceEntityNumber", dbType = Types.VARCHAR)
	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	/**
	 * FBalanceTableNumber is the column that the reader's by-balance lookup filters on.
	 */
	@SimplePropertyAttribute(alias = "FBalanceTableNumber", dbType = Types.VARCHAR)
	public String getBalanceTableNumber() {
		return balanceTableNumber;
	}

	public void setBalanceTableNumber(String balanceTableNumber) {
		this.balanceTableNumber = balanceTableNumber;
	}
	
	@SimplePropertyAttribute(alias = "FModifierId", dbType = Types.BIGINT)
	public Long getModifierId() {
		return modifierId;
	}

	public void setModifierId(Long modifierId) {
		this.modifierId = modifierId;
	}

	@SimplePropertyAttribute(alias = "FModifyDate", dbType = Types.DATE)
	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}
	
	@SimplePropertyAttribute(alias = "FSysStatus", dbType = Types.CHAR)
	public String getSysStatus() {
		return sysStatus;
	}

	public void setSysStatus(String sysStatus) {
		this.sysStatus = sysStatus;
	}
	
}
