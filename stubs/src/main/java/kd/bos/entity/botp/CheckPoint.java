// Stand-in for the host platform's CheckPoint: a named place in a metadata check, under an optional parent.
package kd.bos.entity.botp;

public class CheckPoint {
	private final CheckPoint parent;
	private final String name;

	public CheckPoint(CheckPoint parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	/** The names from the root down, joined by ".". */
	public String getFullPoint() {
		return parent == null ? name : parent.getFullPoint() + "." + name;
	}

	@Override
	public String toString() {
		return getFullPoint();
	}
}
