// Stand-in for the host platform's TextField: a design field whose runtime property is a TextProp.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {
	private static final long serialVersionUID = 1L;

	@Override
	protected TextProp createProp(String key, String column) {
		return new TextProp(key, column);
	}
}
