// Stand-in for the host platform's ShardingUtil: no entity is sharded on the one H2 database.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public class ShardingUtil {

	public static boolean isUseSharding(EntityMetadata entityMetadata) {
		return false;
	}
}
