// Stand-in for the host platform's collection property: an entry whose rows are objects of the item type.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
	IDataEntityType getItemType();
}
