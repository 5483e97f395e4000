// Stand-in for the host platform's SerializationUtils: plain Jackson JSON of beans, maps and lists.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class SerializationUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	private SerializationUtils() {
	}

	public static String toJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			throw new IllegalStateException("cannot write json: " + e.getMessage(), e);
		}
	}

	/** Null for a null or blank text. */
	public static <T> T fromJsonString(String json, Class<T> type) {
		if (json == null || json.isBlank()) {
			return null;
		}
		try {
			return MAPPER.readValue(json, type);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read json as " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** Null for a null or blank text. */
	public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
		if (json == null || json.isBlank()) {
			return null;
		}
		try {
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read json as list of " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}
}
