package com.lanritec.platform.datastore.connection;

import java.sql.SQLException;

/** A database connection taken from the ConnectionBroker; closing it closes the JDBC connection. */
public class Connection implements AutoCloseable {
	private final java.sql.Connection jdbcConnection;

	public Connection(java.sql.Connection aJdbcConnection) {
		jdbcConnection = aJdbcConnection;
	}

	public java.sql.Connection getJdbcConnection() {
		return jdbcConnection;
	}

	@Override
	public void close() {
		try {
			jdbcConnection.close();
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot close the connection", e);
		}
	}
}
