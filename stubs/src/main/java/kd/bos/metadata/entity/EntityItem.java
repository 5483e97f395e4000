// Stand-in for the host platform's EntityItem: an element of entity design metadata (entity, entry or field).
package kd.bos.metadata.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public abstract class EntityItem<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String key;
	private LocaleString name = new LocaleString();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}
}
