// Stand-in for the host platform's OrgProp: a reference to an organization.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

	public OrgProp(String name, String alias, String baseEntityId) {
		super(name, alias, baseEntityId);
	}
}
