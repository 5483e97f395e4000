// Stand-in for the host platform's DecimalField: a design field whose runtime property is a DecimalProp.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;

public class DecimalField extends Field<DecimalProp> {
	private static final long serialVersionUID = 1L;

	@Override
	protected DecimalProp createProp(String key, String column) {
		return new DecimalProp(key, column);
	}
}
