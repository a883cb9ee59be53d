// Stand-in for the engine's pooled database connection: a JDBC connection to the node's database
// (node/database.url) that the connection manager hands out and takes back.
package com.lanritec.pegarules.data.external.access;

import java.sql.Connection;
import java.sql.SQLException;

public class DatabaseConnection {
    private final Connection connection;

    public DatabaseConnection(Connection aConnection) {
        connection = aConnection;
    }

    /**
     * A statement of the SQL (plain JDBC ? markers). The class, the operation and the table only name
     * what the statement is for; the stand-in runs the SQL as it is.
     */
    public DatabasePreparedStatement prepareStatement(String aSQL, String aClassName, String aOperation, String aTableName) throws SQLException {
        return new DatabasePreparedStatement(connection.prepareStatement(aSQL));
    }

    /** The JDBC connection under it. */
    public Connection getConnection() {
        return connection;
    }
}
