// Stand-in for the host platform's DateField: a design field whose runtime property is a DateTimeProp.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateField extends Field<DateTimeProp> {
	private static final long serialVersionUID = 1L;

	@Override
	protected DateTimeProp createProp(String key, String column) {
		return new DateTimeProp(key, column);
	}
}
