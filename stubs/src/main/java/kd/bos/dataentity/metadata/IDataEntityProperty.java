// Stand-in for the host platform's IDataEntityProperty: one property, its column and split-table group.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	/** The column the property is stored in. */
	String getAlias();

	IDataEntityType getParent();

	LocaleString getDisplayName();

	/** The split-table suffix, or null for the main table. */
	String getTableGroup();

	Object getDefaultValue();
}
