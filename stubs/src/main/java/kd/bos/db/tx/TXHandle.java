// Stand-in for the host platform's TXHandle: one transaction scope; closing it commits unless rollback was marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
	final Connection connection;
	final TXHandle owner;
	boolean rollback;

	TXHandle(Connection connection, TXHandle owner) {
		this.connection = connection;
		this.owner = owner;
	}

	public void markRollback() {
		rollback = true;
		if (owner != null) {
			owner.rollback = true;
		}
	}

	public Connection getConnection() {
		return connection;
	}

	@Override
	public void close() {
		TX.pop(this);
		if (owner != null) {
			return;
		}
		try {
			if (rollback) {
				connection.rollback();
			} else {
				connection.commit();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			try {
				connection.close();
			} catch (SQLException ignore) {
			}
		}
	}
}
