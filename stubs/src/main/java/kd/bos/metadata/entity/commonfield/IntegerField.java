// Stand-in for the host platform's IntegerField: a design field whose runtime property is a IntegerProp.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.IntegerProp;

public class IntegerField extends Field<IntegerProp> {
	private static final long serialVersionUID = 1L;

	@Override
	protected IntegerProp createProp(String key, String column) {
		return new IntegerProp(key, column);
	}
}
