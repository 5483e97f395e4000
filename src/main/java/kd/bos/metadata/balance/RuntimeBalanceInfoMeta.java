/*
 * Maps one row of T_Bal_BalanceInfo, routed through the sys.meta database, onto a plain bean with
 * one field and one getter and setter pair per column. The mapping lives in
 * SimplePropertyAttribute annotations on the getters: each gives the column alias, the JDBC type
 * from java.sql.Types and, for FID, the primary-key flag. Setters only assign the field, with no
 * checks on the value. There is no state beyond the fields and no required call order, so values
 * are whatever the caller or the mapping layer last stored.
 */
package kd.bos.metadata.balance;

import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 余额表元数据映射类
 */
@DataEntityTypeAttribute(tableName = "T_Bal_BalanceInfo",dbRouteKey="sys.meta")
public class RuntimeBalanceInfoMeta {

	/**
	 * Its getter carries no SimplePropertyAttribute, unlike every other getter in this class, so
	 * no column alias or JDBC type is declared for this value.
	 */
	private String mainOccCol;

	public String getMainOccCol() {
		return mainOccCol;
	}

	public void setMainOccCol(String mainOccCol) {
		this.mainOccCol = mainOccCol;
	}

	/**
	 * The attribute sits on the getter and reads a field declared further down. Aliases name the
	 * columns of T_Bal_BalanceInfo and must stay in step with them.
	 */
	@SimplePropertyAttribute(alias = "fpluginclass", dbType = Types.NCLOB)
    public String getPluginClass() {
        return this.pluginClass;
    }

    public void setPluginClass(String pluginClass) {
        this.pluginClass = pluginClass;
    }
    
    /**
     * Java lets methods read fields that are declared further down, so these declarations sitting
     * after getPluginClass does not change behaviour.
     */
    private String snapshotPolicy;
    private String pluginClass;

    /**
     * Declared as a CHAR column, as are FISTEMPLATE, FSysStatus and FCustStatus, while the Java
     * side holds the value as a String.
     */
    @SimplePropertyAttribute(alias = "FSnapshotPolicy", dbType = Types.CHAR)
    public String getSnapshotPolicy() {
		return snapshotPolicy;
	}

	public void setSnapshotPolicy(String snapshotPolicy) {
		this.snapshotPolicy = snapshotPolicy;
	}

	private String id;

    /**
     * FID is the primary key of the main table.
     */
    @SimplePropertyAttribute(alias = "FID", dbType = Types.VARCHAR, isPrimaryKey = true)
    public String getId() {
        // The key is held as text (VARCHAR), not as a number.
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String number;

    @SimplePropertyAttribute(alias = "FNumber", dbType = Types.VARCHAR)
    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    private String bizAppId;

    @SimplePropertyAttribute(alias = "FBizAppId", dbType = Types.VARCHAR)
    public String getBizAppId() {
        return this.bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    private String balanceType;

    @SimplePropertyAttribute(alias = "FBalanceType", dbType = Types.VARCHAR)
    public String getBalanceType() {
        return this.balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    private String tableName;

    /**
     * 余额表表名
     */
    @SimplePropertyAttribute(alias = "FTableName", dbType = Types.VARCHAR)
    public String getTableName() {
        return this.tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    private String snapshotTable;

    /**
     * 快照表表名
     */
    @SimplePropertyAttribute(alias = "FSnapshotTable", dbType = Types.VARCHAR)
    public String getSnapshotTable() {
        return this.snapshotTable;
    }

    public void setSnapshotTable(String snapshotTable) {
        this.snapshotTable = snapshotTable;
    }

    private String pkFieldName;

    @SimplePropertyAttribute(alias = "FPKFieldName", dbType = Types.VARCHAR)
    public String getPkFieldName() {
        return this.pkFieldName;
    }

    public void setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
    }

    private String fieldsXML;

    /**
     * Stored as NCLOB, the same as fpluginclass; these are the only two large-text columns in this
     * table, and the getter returns the stored text as it is, without parsing it.
     */
    @SimplePropertyAttribute(alias = "FFields", dbType = Types.NCLOB)
    public String getFieldsXML() {
        return this.fieldsXML;
    }

    public void setFieldsXML(String fieldsXML) {
        this.fieldsXML = fieldsXML;
    }

    private boolean template;

    /**
     * The property name is given explicitly because the getter uses the is-prefix.
     */
    @SimplePropertyAttribute(alias = "FISTEMPLATE", dbType = Types.CHAR, name = "Template")
    public boolean isTemplate() {
        return this.template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    /**
     * Defaults to "0", so a newly built object stores "0" instead of null unless set. custStatus
     * follows the same rule.
     */
    private String sysStatus = "0";

    @SimplePropertyAttribute(alias = "FSysStatus", dbType = Types.CHAR)
    public String getSysStatus() {
        return this.sysStatus;
    }

    public void setSysStatus(String sysStatus) {
        this.sysStatus = sysStatus;
    }

    private String custStatus = "0";

    @SimplePropertyAttribute(alias = "FCustStatus", dbType = Types.CHAR)
    public String getCustStatus() {
        return this.custStatus;
    }

    public void setCustStatus(String custStatus) {
        this.custStatus = custStatus;
    }

    /**
     * Primitive long: an unset modifier reads as 0, never null.
     */
    private long modifierId;

    /**
     * BIGINT is a 64-bit integer type, the same size as Java long, so any value that fits the
     * column also fits this field.
     */
    @SimplePropertyAttribute(alias = "FModifierId", dbType = Types.BIGINT)
    public long getModifierId() {
        return this.modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    /**
     * Stays null until set.
     */
    private Date modifyDate;

    @SimplePropertyAttribute(alias = "FModifyDate", dbType = Types.DATE)
    public Date getModifyDate() {
        // java.util.Date is mutable, and the getter returns the held instance itself, so a caller
        // that changes the returned date also changes this object's value.
        return this.modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

}
