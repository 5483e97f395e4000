// Stand-in for the host platform's EntityMetadataCache: runtime entity types and their operations, by number.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String number) {
		return MetadataServiceHelper.getDataEntityType(number);
	}

	/** The entity's operations as maps: key, type, name (locale -> text), plugins, class, parameter. */
	public static List<Map<String, Object>> getDataEntityOperate(String number) {
		return getDataEntityType(number).getOperations();
	}
}
