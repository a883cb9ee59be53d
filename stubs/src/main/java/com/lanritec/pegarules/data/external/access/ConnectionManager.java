// Stand-in for the engine's connection manager (PRDataProviderForModules.getConnectionManager()):
// hands out a connection of its own to the node's database (node/database.url) and closes it when
// it is returned. The stand-in has one database, whatever its name.
package com.lanritec.pegarules.data.external.access;

import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionManager {
    /** Opens a JDBC connection to the node's database. */
    public interface Connector {
        Connection connect() throws SQLException;
    }

    private final Connector connector;

    public ConnectionManager(Connector aConnector) {
        connector = aConnector;
    }

    /**
     * A connection to the database of the name; the stand-in opens a new one (the thread's open
     * transaction is not shared), committing each statement itself when aAutoCommit is true.
     */
    public DatabaseConnection getConnection(String aDatabaseName, PRThread aThread, boolean aAutoCommit) throws DatabaseException {
        try {
            Connection connection = connector.connect();
            connection.setAutoCommit(aAutoCommit);
            return new DatabaseConnection(connection);
        } catch (SQLException e) {
            throw new DatabaseException("Cannot connect to database " + aDatabaseName, e);
        }
    }

    /** Takes the connection back: rolls back what it left uncommitted and closes it. */
    public void returnConnection(DatabaseConnection aConnection) throws DatabaseException {
        try {
            Connection connection = aConnection.getConnection();
            if (!connection.isClosed()) {
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
                connection.close();
            }
        } catch (SQLException e) {
            throw new DatabaseException("Cannot return the connection", e);
        }
    }
}
