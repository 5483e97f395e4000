// Stand-in for the host platform's DBServiceHelper: global ids.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

	public static long genGlobalLongId() {
		return DB.genGlobalLongId();
	}
}
