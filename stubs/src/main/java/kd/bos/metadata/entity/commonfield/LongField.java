// Stand-in for the host platform's LongField: a design field whose runtime property is a LongProp.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.LongProp;

public class LongField extends Field<LongProp> {
	private static final long serialVersionUID = 1L;

	@Override
	protected LongProp createProp(String key, String column) {
		return new LongProp(key, column);
	}
}
