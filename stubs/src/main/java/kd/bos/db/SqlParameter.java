// Stand-in for the host platform's db SqlParameter: the same positional parameter under the db package.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {

	public SqlParameter(String name, int dbType, Object value) {
		super(name, dbType, value);
	}
}
