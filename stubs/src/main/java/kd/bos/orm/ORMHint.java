// Stand-in for the host platform's ORMHint: how the ORM joins an entry (or other entity path) in a query.
package kd.bos.orm;

public class ORMHint {
	public enum JoinHint {
		DEFAULT, INNER, LEFT
	}

	/** Answers the join for a path such as an entry name. */
	public interface JoinHinter {
		JoinHint getJoinHint(String name);
	}

	private JoinHinter joinHinter;

	public JoinHinter getJoinHinter() {
		return joinHinter;
	}

	public void setJoinHinter(JoinHinter joinHinter) {
		this.joinHinter = joinHinter;
	}
}
