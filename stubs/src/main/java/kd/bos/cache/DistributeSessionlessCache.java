// Stand-in for the host platform's distributed cache: in-process maps of type -> field -> value.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries are seen only inside this JVM, whereas the platform cache is shared between servers.
 */
public class DistributeSessionlessCache {
	private final Map<String, Map<String, Object>> types = new ConcurrentHashMap<>();

	public Object get(String type, String key) {
		Map<String, Object> m = types.get(type);
		return m == null ? null : m.get(key);
	}

	public void put(String type, String key, Object value) {
		types.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(key, value);
	}

	public void remove(String type, String key) {
		Map<String, Object> m = types.get(type);
		if (m != null && key != null) {
			m.remove(key);
		}
	}

	public void remove(String type) {
		types.remove(type);
	}

	public void remove(String[] typeNames) {
		for (String t : typeNames) {
			types.remove(t);
		}
	}
}
