// Stand-in for the host platform's MetadataServiceHelper: the runtime type of a registered entity, by number.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataDao;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String number) {
		return MetadataDao.getEntityType(number);
	}
}
