// Stand-in for the host platform's SaveServiceHelper: saves entity rows with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntitySql;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] objects) {
		EntitySql.save(objects);
		return objects;
	}
}
