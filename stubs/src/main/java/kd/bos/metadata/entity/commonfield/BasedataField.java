// Stand-in for the host platform's BasedataField: a design field referencing another entity.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.BasedataProp;

public class BasedataField extends Field<BasedataProp> {
	private static final long serialVersionUID = 1L;
	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	@Override
	protected BasedataProp createProp(String key, String column) {
		return new BasedataProp(key, column, baseEntityId);
	}
}
