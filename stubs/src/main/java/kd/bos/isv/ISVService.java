// Stand-in for the host platform's ISVService: the current developer (ISV) id, from system property kd.isv.
package kd.bos.isv;

public class ISVService {

	public static ISVInfo getISVInfo() {
		return new ISVInfo(System.getProperty("kd.isv", "demo"));
	}

	public static class ISVInfo {
		private final String id;

		public ISVInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
