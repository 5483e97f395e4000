// Stand-in for the host platform's ORM: queries an entity by property paths (entries, basedata, split tables) into a data set.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class ORM {
	private final ORMHint hint = new ORMHint();

	public static ORM create() {
		return new ORM();
	}

	public ORMHint hint() {
		return hint;
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return new EntitySql(entityName, hint.getJoinHinter()).query(selectFields, filters, orderBy);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return queryDataSet(algoKey, entityName, selectFields, filters, null);
	}
}
