package com.lanritec.platform.logicaldatastore.connection;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.Connection;

import java.sql.DriverManager;
import java.sql.SQLException;

/** Hands out connections to the node's database (the settings node/database.url, user, password). */
@Singleton
public class ConnectionBroker {
	private final SystemSettings settings;

	@Inject
	public ConnectionBroker(SystemSettings aSettings) {
		settings = aSettings;
	}

	/** A connection for the database; there is one database, so aDatabaseName only names it. */
	public Connection getConnection(String aDatabaseName, DataSourcePurpose aPurpose) {
		try {
			return new Connection(DriverManager.getConnection(settings.getDynamic("node", "database.url"),
					settings.getDynamic("node", "database.user"), settings.getDynamic("node", "database.password")));
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot connect to database " + aDatabaseName, e);
		}
	}
}
