// Stand-in for the host platform's OrgField: a design field referencing an organization entity.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;

public class OrgField extends BasedataField {
	private static final long serialVersionUID = 1L;

	@Override
	protected BasedataProp createProp(String key, String column) {
		return new OrgProp(key, column, getBaseEntityId());
	}
}
