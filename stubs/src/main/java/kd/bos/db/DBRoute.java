// Stand-in for the host platform's DBRoute: a route key; every route runs on the one H2 database.
package kd.bos.db;

public class DBRoute {
	public static final DBRoute meta = new DBRoute("sys.meta");
	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey == null || routeKey.isEmpty() ? "sys" : routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
