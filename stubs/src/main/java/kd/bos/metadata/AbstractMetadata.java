// Stand-in for the host platform's AbstractMetadata: the common design properties of a metadata model and its design row.
package kd.bos.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.metadata.exception.ErrorInfo;

public abstract class AbstractMetadata implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String modelType;
	private String devType = "0";
	private String masterId;
	private String parentId;
	private String isv;
	private String bizappId;
	private String inheritPath;
	private int subSysId;
	private String modifierId;
	private Date modifyDate;
	private transient List<ErrorInfo> buildErrors;

	@SimplePropertyAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@SimplePropertyAttribute
	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	@SimplePropertyAttribute
	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	@SimplePropertyAttribute
	public String getMasterId() {
		return masterId;
	}

	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}

	@SimplePropertyAttribute
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@SimplePropertyAttribute
	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	@SimplePropertyAttribute
	public String getBizappId() {
		return bizappId;
	}

	public void setBizappId(String bizappId) {
		this.bizappId = bizappId;
	}

	@SimplePropertyAttribute
	public String getInheritPath() {
		return inheritPath;
	}

	public void setInheritPath(String inheritPath) {
		this.inheritPath = inheritPath;
	}

	public int getSubSysId() {
		return subSysId;
	}

	public void setSubSysId(int subSysId) {
		this.subSysId = subSysId;
	}

	public String getModifierId() {
		return modifierId;
	}

	public void setModifierId(String modifierId) {
		this.modifierId = modifierId;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	/** The model's name per locale, written to its design locale rows; none by default. */
	public LocaleString getName() {
		return null;
	}

	public List<ErrorInfo> getBuildErrors() {
		if (buildErrors == null) {
			buildErrors = new ArrayList<>();
		}
		return buildErrors;
	}

	public void addError(ErrorInfo error) {
		getBuildErrors().add(error);
	}

	/** Reads the common design properties back from the design row. */
	public void convertFromDesignMeta(DesignMeta designMeta) {
		setId(designMeta.getId());
		setDevType(designMeta.getDevType());
		setMasterId(designMeta.getMasterId());
		setParentId(designMeta.getParentId());
		setIsv(designMeta.getIsv());
		setBizappId(designMeta.getBizappId());
		setInheritPath(designMeta.getInheritPath());
		if (designMeta.getSubSysId() != null) {
			setSubSysId(designMeta.getSubSysId());
		}
	}

	/** Writes the common design properties into the design row. */
	protected void setDesignMeta(DesignMeta designMeta) {
		designMeta.setId(getId());
		designMeta.setModelType(getModelType());
		designMeta.setDevType(getDevType());
		designMeta.setMasterId(getMasterId());
		designMeta.setParentId(getParentId());
		designMeta.setIsv(getIsv());
		designMeta.setBizappId(getBizappId());
		designMeta.setInheritPath(getInheritPath());
		designMeta.setSubSysId(getSubSysId());
	}

	protected void setDesignMetaL(String localeId, DesignMetaL designMetaL) {
		designMetaL.setId(getId());
		designMetaL.setLocaleId(localeId);
	}

	/** Lets the host's metadata writer fill a design row (setDesignMeta is protected). */
	public static void fillDesignMeta(AbstractMetadata meta, DesignMeta designMeta) {
		meta.setDesignMeta(designMeta);
	}

	public static void fillDesignMetaL(AbstractMetadata meta, String localeId, DesignMetaL designMetaL) {
		meta.setDesignMetaL(localeId, designMetaL);
	}
}
