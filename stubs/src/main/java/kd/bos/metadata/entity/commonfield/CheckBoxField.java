// Stand-in for the host platform's CheckBoxField: a design field whose runtime property is a BooleanProp.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.BooleanProp;

public class CheckBoxField extends Field<BooleanProp> {
	private static final long serialVersionUID = 1L;

	@Override
	protected BooleanProp createProp(String key, String column) {
		return new BooleanProp(key, column);
	}
}
