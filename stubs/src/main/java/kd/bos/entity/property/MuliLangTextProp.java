// Stand-in for the host platform's MuliLangTextProp: a text per locale, stored in the entity's _L table.
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {

	public MuliLangTextProp(String name, String alias) {
		super(name, alias, "VARCHAR(255)", null);
	}
}
