// Stand-in for the host platform's MainEntity: the root entity of a form's entity metadata.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class MainEntity extends Entity<MainEntityType, Object> {
	private static final long serialVersionUID = 1L;
	private boolean template;

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	@Override
	protected MainEntityType newType() {
		return new MainEntityType(getKey());
	}
}
