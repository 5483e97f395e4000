// Stand-in for the host platform's StringUtils: commons-lang3's, plus blank tests on any object.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

	public static boolean isBlank(Object value) {
		return value == null || isBlank(value.toString());
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}
}
