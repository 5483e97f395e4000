// Stand-in for the host platform's TraceIdUtil: the current thread's trace id.
package kd.bos.trace.util;

public class TraceIdUtil {
	private static final ThreadLocal<String> ID = ThreadLocal.withInitial(() -> Long.toHexString(System.nanoTime()));

	public static String getCurrentTraceIdString() {
		return ID.get();
	}
}
