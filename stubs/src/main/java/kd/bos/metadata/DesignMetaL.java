// Stand-in for the host platform's DesignMetaL: one locale row (name) of a design row.
package kd.bos.metadata;

import java.io.Serializable;
import java.sql.Types;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class DesignMetaL implements Serializable {
	private static final long serialVersionUID = 1L;
	private String pkId;
	private String id;
	private String localeId;
	private String name;

	@SimplePropertyAttribute(alias = "FPKID", dbType = Types.VARCHAR)
	public String getPkId() {
		return pkId;
	}

	public void setPkId(String pkId) {
		this.pkId = pkId;
	}

	@SimplePropertyAttribute(alias = "FID", dbType = Types.VARCHAR, isPrimaryKey = true)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@SimplePropertyAttribute(alias = "FLOCALEID", dbType = Types.VARCHAR)
	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	@SimplePropertyAttribute(alias = "FNAME", dbType = Types.NVARCHAR)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
