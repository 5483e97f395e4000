// Stand-in for the host platform's MuliLangTextField: a design field whose runtime property is a MuliLangTextProp.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.MuliLangTextProp;

public class MuliLangTextField extends Field<MuliLangTextProp> {
	private static final long serialVersionUID = 1L;

	@Override
	protected MuliLangTextProp createProp(String key, String column) {
		return new MuliLangTextProp(key, column);
	}
}
