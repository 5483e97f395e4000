// Stand-in for the host platform's QueryServiceHelper: entity queries into data sets or plain row objects.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
	}

	/** The query's rows as objects whose properties are the selected columns. */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		DataSet ds = queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters, orderBy);
		EntityType type = new EntityType(entityName);
		for (Field f : ds.getRowMeta().getFields()) {
			type.addProperty(new FieldProp(f.getName(), f.getName(), null, null));
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
		for (Row row : ds) {
			DynamicObject obj = rows.addNew();
			for (Field f : ds.getRowMeta().getFields()) {
				obj.set(f.getName(), row.get(f.getName()));
			}
		}
		return rows;
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		List<DynamicObject> rows = new ArrayList<>(query(entityName, selectFields, filters));
		return rows.isEmpty() ? null : rows.get(0);
	}
}
