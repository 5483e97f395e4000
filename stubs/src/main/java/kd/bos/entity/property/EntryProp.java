// Stand-in for the host platform's EntryProp: an entry of an entity, whose rows have their own type and table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryProp extends FieldProp implements ICollectionProperty {
	private final IDataEntityType itemType;

	public EntryProp(String name, IDataEntityType itemType) {
		super(name, null, null, null);
		this.itemType = itemType;
	}

	@Override
	public IDataEntityType getItemType() {
		return itemType;
	}
}
