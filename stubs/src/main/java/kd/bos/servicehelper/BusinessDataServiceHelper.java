// Stand-in for the host platform's BusinessDataServiceHelper: new and loaded entity rows.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntitySql;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		DynamicObject[] found = load(new Object[] { pk }, MetadataServiceHelper.getDataEntityType(entityName));
		return found.length == 0 ? null : found[0];
	}

	public static DynamicObject[] load(Object[] pks, MainEntityType type) {
		return EntitySql.load(type, pks);
	}
}
