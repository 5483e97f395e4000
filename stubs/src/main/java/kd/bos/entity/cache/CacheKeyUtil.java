// Stand-in for the host platform's CacheKeyUtil: the current account id, used to keep accounts' cache entries apart.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
	public static String getAcctId() {
		return RequestContext.getOrCreate().getAccountId();
	}
}
