// Stand-in for the host platform's BusinessDataWriter: inserts mapped objects into their table and deletes them by primary key.
package kd.bos.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils.PojoProp;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BusinessDataWriter {

	public static void save(IDataEntityType type, Object[] objects) {
		if (objects.length == 0) {
			return;
		}
		List<PojoProp> props = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties().values()) {
			props.add((PojoProp) p);
		}
		List<String> cols = new ArrayList<>();
		for (PojoProp p : props) {
			cols.add(p.getAlias());
		}
		// Only inserts; the platform's save also updates rows that already exist.
		String sql = "INSERT INTO " + type.getAlias() + " (" + String.join(",", cols) + ") VALUES ("
				+ String.join(",", Collections.nCopies(cols.size(), "?")) + ")";
		List<Object[]> params = new ArrayList<>();
		for (Object obj : objects) {
			Object[] row = new Object[props.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = props.get(i).read(obj);
			}
			params.add(row);
		}
		// Always writes to the meta route, ignoring the type's route.
		DB.executeBatch(DBRoute.meta, sql, params);
	}

	public static void delete(IDataEntityType type, Object[] pks) {
		if (pks.length == 0) {
			return;
		}
		String sql = "DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " IN ("
				+ String.join(",", Collections.nCopies(pks.length, "?")) + ")";
		DB.execute(DBRoute.meta, sql, pks);
	}
}
