// Stand-in for the host platform's reference property: loads the referenced object from its primary key.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface IComplexProperty extends IDataEntityProperty {
	DynamicObject loadReference(Object pk);
}
