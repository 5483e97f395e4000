// Stand-in for the host platform's login-side SerializationUtils: the same JSON helpers as kd.bos.dataentity.serialization.SerializationUtils.
package kd.bos.login.actions;

import java.util.List;

public final class SerializationUtils {
	private SerializationUtils() {
	}

	public static String toJsonString(Object obj) {
		return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
	}

	public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
		return kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(json, type);
	}
}
