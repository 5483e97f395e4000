// Stand-in for the host platform's OperationTypeCache: tells server-side entity operations from form-only ones.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OperationTypeCache {
	private static final Set<String> FORM_OPERATIONS = new HashSet<>(
			Arrays.asList("new", "modify", "copy", "view", "refresh", "close", "donothing"));

	public static boolean isEntityOperation(String opType) {
		return opType != null && !FORM_OPERATIONS.contains(opType);
	}
}
