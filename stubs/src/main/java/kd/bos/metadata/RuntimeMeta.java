// Stand-in for the host platform's RuntimeMeta: one runtime row (id, number, key, type, data) of a metadata model.
package kd.bos.metadata;

import java.sql.Types;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class RuntimeMeta {
	private String id;
	private String number;
	private String key;
	private int type;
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

	@SimplePropertyAttribute(alias = "FKEY", dbType = Types.VARCHAR)
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@SimplePropertyAttribute(alias = "FTYPE", dbType = Types.INTEGER)
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@SimplePropertyAttribute(alias = "FDATA", dbType = Types.CLOB)
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
