// Stand-in for the host platform's AppCache: in-process caches per app and account.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {
	private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public static IAppCache get(String appId) {
		return CACHES.computeIfAbsent(CacheKeyUtil.getAcctId() + "_" + appId, k -> new AppCache());
	}

	@Override
	public void put(String key, Object value) {
		values.put(key, value);
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		return type.cast(values.get(key));
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}
}
