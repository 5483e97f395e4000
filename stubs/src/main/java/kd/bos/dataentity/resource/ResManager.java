// Stand-in for the host platform's ResManager: returns the given default text with %1..%n filled.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String system, Object... args) {
		return loadResFormat(text, key, system, args);
	}

	public static String loadResFormat(String text, String key, String system, Object... args) {
		String result = text;
		if (args != null) {
			for (int i = args.length; i >= 1; i--) {
				result = result.replace("%" + i, String.valueOf(args[i - 1]));
			}
		}
		return result;
	}
}
