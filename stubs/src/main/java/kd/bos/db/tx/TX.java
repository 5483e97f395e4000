// Stand-in for the host platform's TX: a per-thread stack of transactions on the H2 database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
	private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	/** Joins the thread's open transaction, or opens one. */
	public static TXHandle required() {
		return required(null);
	}

	public static TXHandle required(String name) {
		TXHandle top = STACK.get().peek();
		TXHandle owner = top == null ? null : (top.owner == null ? top : top.owner);
		TXHandle h = owner == null ? new TXHandle(open(), null) : new TXHandle(owner.connection, owner);
		STACK.get().push(h);
		return h;
	}

	/** Opens a transaction on a connection of its own. */
	public static TXHandle requiresNew(String name) {
		TXHandle h = new TXHandle(open(), null);
		STACK.get().push(h);
		return h;
	}

	/** The open transaction's connection, or null outside a transaction. */
	public static Connection current() {
		TXHandle top = STACK.get().peek();
		return top == null ? null : top.connection;
	}

	static void pop(TXHandle h) {
		STACK.get().remove(h);
	}

	private static Connection open() {
		try {
			Connection c = DB.openConnection();
			c.setAutoCommit(false);
			return c;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
