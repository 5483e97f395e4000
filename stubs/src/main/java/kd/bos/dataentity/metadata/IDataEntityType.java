// Stand-in for the host platform's IDataEntityType: an entity or mapped class with its properties and table.
package kd.bos.dataentity.metadata;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
	String getName();

	/** The table the type is stored in. */
	String getAlias();

	IDataEntityType getParent();

	LocaleString getDisplayName();

	/** The properties of this level, keyed by lower-case name. */
	Map<String, IDataEntityProperty> getProperties();

	IDataEntityProperty findProperty(String name);

	IDataEntityProperty getPrimaryKey();

	String getDBRouteKey();
}
