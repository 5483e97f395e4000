// Stand-in for the host platform's DeleteServiceHelper: deletes the entity rows matching filters.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.orm.EntitySql;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		List<Object> ids = new ArrayList<>();
		for (Row row : QueryServiceHelper.queryDataSet(DeleteServiceHelper.class.getName(), entityName, "id", filters, null)) {
			ids.add(row.get("id"));
		}
		EntitySql.delete(MetadataServiceHelper.getDataEntityType(entityName), ids);
		return ids.size();
	}
}
