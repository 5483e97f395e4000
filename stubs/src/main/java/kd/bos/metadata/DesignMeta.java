// Stand-in for the host platform's DesignMeta: the design row of a metadata model (id, number, dev type, master, data).
package kd.bos.metadata;

import java.io.Serializable;
import java.sql.Types;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class DesignMeta implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String number;
	private String modelType;
	private String devType;
	private String masterId;
	private String parentId;
	private String isv;
	private String bizappId;
	private String inheritPath;
	private Integer subSysId;
	private String data;

	@SimplePropertyAttribute(alias = "FID", dbType = Types.VARCHAR, isPrimaryKey = true)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@SimplePropertyAttribute(alias = "FNUMBER", dbType = Types.VARCHAR)
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@SimplePropertyAttribute(alias = "FMODELTYPE", dbType = Types.VARCHAR)
	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	@SimplePropertyAttribute(alias = "FTYPE", dbType = Types.CHAR)
	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	@SimplePropertyAttribute(alias = "FMASTERID", dbType = Types.VARCHAR)
	public String getMasterId() {
		return masterId;
	}

	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}

	@SimplePropertyAttribute(alias = "FPARENTID", dbType = Types.VARCHAR)
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@SimplePropertyAttribute(alias = "FISV", dbType = Types.VARCHAR)
	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	@SimplePropertyAttribute(alias = "FBIZAPPID", dbType = Types.VARCHAR)
	public String getBizappId() {
		return bizappId;
	}

	public void setBizappId(String bizappId) {
		this.bizappId = bizappId;
	}

	@SimplePropertyAttribute(alias = "FINHERITPATH", dbType = Types.VARCHAR)
	public String getInheritPath() {
		return inheritPath;
	}

	public void setInheritPath(String inheritPath) {
		this.inheritPath = inheritPath;
	}

	@SimplePropertyAttribute(alias = "FSUBSYSID", dbType = Types.INTEGER)
	public Integer getSubSysId() {
		return subSysId;
	}

	public void setSubSysId(Integer subSysId) {
		this.subSysId = subSysId;
	}

	/** The serialized metadata. */
	@SimplePropertyAttribute(alias = "FDATA", dbType = Types.CLOB)
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
