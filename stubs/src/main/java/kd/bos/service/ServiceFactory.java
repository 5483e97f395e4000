// Stand-in for the host platform's ServiceFactory: hands out the host's services.
package kd.bos.service;

public class ServiceFactory {

	public static Object getService(Class<?> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
