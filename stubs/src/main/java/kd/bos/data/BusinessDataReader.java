// Stand-in for the host platform's BusinessDataReader: loads mapped objects from their table by primary key.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils.PojoProp;
import kd.bos.dataentity.utils.OrmUtils.PojoType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BusinessDataReader {

	/**
	 * loadReferenceData is ignored here, while the platform uses it to load referenced data as
	 * well.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T read(Object pk, IDataEntityType type, boolean loadReferenceData) {
		Object[] found = load(new Object[] { pk }, type);
		return found.length == 0 ? null : (T) found[0];
	}

	public static Object[] load(Object[] pks, IDataEntityType type) {
		PojoType t = (PojoType) type;
		List<Object> result = new ArrayList<>();
		if (pks.length == 0) {
			return new Object[0];
		}
		StringBuilder cols = new StringBuilder();
		List<PojoProp> props = new ArrayList<>();
		for (IDataEntityProperty p : t.getProperties().values()) {
			cols.append(cols.length() == 0 ? "" : ",").append(p.getAlias());
			props.add((PojoProp) p);
		}
		String marks = String.join(",", java.util.Collections.nCopies(pks.length, "?"));
		String sql = "SELECT " + cols + " FROM " + t.getAlias() + " WHERE " + t.getPrimaryKey().getAlias() + " IN (" + marks + ")";
		// Always reads the meta route, whatever route the type names.
		return DB.query(DBRoute.meta, sql, pks, rs -> {
			while (rs.next()) {
				Object obj = t.getJavaType().getDeclaredConstructor().newInstance();
				for (int i = 0; i < props.size(); i++) {
					Object v = rs.getObject(i + 1);
					props.get(i).write(obj, v instanceof java.sql.Clob ? rs.getString(i + 1) : v);
				}
				result.add(obj);
			}
			return result.toArray();
		});
	}
}
