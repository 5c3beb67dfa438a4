// Stands in for the ERP platform's class br.com.meldaria.jape.core.JapeSession.
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The session and transaction bound to the current thread.
 * JdbcWrapper, NativeSql and EntityFacade of a thread share its one JDBC connection. Sessions nest
 * (JapeSession.open and JdbcWrapper.openSession both count); the close of the outermost one commits,
 * or rolls back when setRollbackOnly marked the transaction, and closes the connection.
 * execWithTX runs a block as a transaction of its own: committed at its end, rolled back if it throws.
 */
public class JapeSession {

	public static final int LOW_PRIORITY = 1;

	private static final ThreadLocal<JapeSession> CURRENT = new ThreadLocal<>();

	private Connection connection;
	private int depth;
	private int txBlocks;
	private boolean rollbackOnly;
	private int findersMaxRows = -1;
	private final Map<String, Object> properties = new HashMap<>();
	private final Map<String, Object> runtimeConfig = new HashMap<>();

	public static SessionHandle open() {
		return new SessionHandle(enter());
	}

	/** Null-safe; a handle closes once. */
	public static void close(SessionHandle handle) {
		if (handle != null && !handle.closed) {
			handle.closed = true;
			// sessions entered inside this one and left open (JdbcWrapper.openSession) end with it
			handle.session.depth = Math.min(handle.session.depth, handle.level);
			handle.session.leave();
		}
	}

	/** The thread's session, or null when none is open. */
	public static JapeSession getCurrentSession() {
		return CURRENT.get();
	}

	public static void putProperty(String name, Object value) {
		current().properties.put(name, value);
	}

	/**
	 * Marks the thread's transaction to roll back: the end of the enclosing execWithTX block, or else
	 * the close of the outermost session, rolls it back instead of committing. The container's
	 * SessionContext.setRollbackOnly and SPBeanUtils.throwExceptionRollingBack come here.
	 */
	public static void setRollbackOnly() {
		JapeSession session = CURRENT.get();
		if (session != null) {
			session.rollbackOnly = true;
		}
	}

	/** The thread's connection, opened on first use; outside any session it runs in auto-commit. */
	public static Connection connection() throws SQLException {
		JapeSession session = current();
		if (session.connection == null || session.connection.isClosed()) {
			session.connection = JdbcWrapper.openConnection();
			session.connection.setAutoCommit(session.depth == 0);
		}
		return session.connection;
	}

	/** Enters a (possibly nested) session of the thread. */
	public static JapeSession enter() {
		JapeSession session = current();
		try {
			if (session.depth++ == 0 && session.connection != null) {
				session.connection.setAutoCommit(false);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return session;
	}

	/** Leaves a session entered with enter(); the outermost one ends the transaction and the connection. */
	public void leave() {
		if (--depth > 0) {
			return;
		}
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
		if (connection != null) {
			try {
				endTransaction(!rollbackOnly);
			} finally {
				try {
					connection.close();
				} catch (SQLException ignored) {
					// the transaction has ended already
				}
				connection = null;
			}
		}
	}

	public int getFindersMaxRows() {
		return findersMaxRows;
	}

	/** Kept for the entity's readers; the stand-in has no loaded-VO propagation to configure. */
	public void setRuntimeConfig(String entityName, String name, Object value) {
		runtimeConfig.put(entityName + "." + name, value);
	}

	private static JapeSession current() {
		JapeSession session = CURRENT.get();
		if (session == null) {
			session = new JapeSession();
			CURRENT.set(session);
		}
		return session;
	}

	private void endTransaction(boolean commit) {
		try {
			if (connection != null && !connection.getAutoCommit()) {
				if (commit) {
					connection.commit();
				} else {
					connection.rollback();
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			rollbackOnly = false;
		}
	}

	/** A block of work run by SessionHandle.execWithTX. */
	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	/** What JapeSession.open hands out; JapeSession.close takes it back. */
	public static class SessionHandle {

		private final JapeSession session;
		private final int level;
		private boolean closed;

		SessionHandle(JapeSession session) {
			this.session = session;
			this.level = session.depth;
		}

		/** Runs the block as a transaction; a block nested in another joins the outer one. */
		public void execWithTX(TXBlock block) throws Exception {
			boolean outermost = session.txBlocks++ == 0;
			try {
				block.doWithTx();
				if (outermost) {
					session.endTransaction(!session.rollbackOnly);
				}
			} catch (Exception | Error e) {
				if (outermost) {
					session.endTransaction(false);
				} else {
					session.rollbackOnly = true;
				}
				throw e;
			} finally {
				session.txBlocks--;
			}
		}

		/** A positive value limits the rows of the session's finders; -1 reads them all. */
		public void setFindersMaxRows(int maxRows) {
			session.findersMaxRows = maxRows;
		}

		/** The stand-in has no transaction timeout to lift. */
		public void setCanTimeout(boolean canTimeout) {
		}

		/** The thread's connection is always reused. */
		public void setReuseJDBCConnection(boolean reuse) {
		}

		/** The stand-in runs every session at the same priority. */
		public void setPriorityLevel(int level) {
		}
	}
}
