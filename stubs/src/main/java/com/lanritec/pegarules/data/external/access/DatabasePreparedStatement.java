// Stand-in for the engine's prepared statement on a DatabaseConnection: a JDBC prepared statement
// whose results come as DatabaseResultSetAPI.
package com.lanritec.pegarules.data.external.access;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabasePreparedStatement {
    private final PreparedStatement statement;

    public DatabasePreparedStatement(PreparedStatement aStatement) {
        statement = aStatement;
    }

    public void setString(int aPosition, String aValue) throws SQLException {
        statement.setString(aPosition, aValue);
    }

    public DatabaseResultSetAPI executeQuery() throws SQLException {
        return new DatabaseResultSetAPI(statement.executeQuery());
    }

    /** Runs the statement; true when it gave a result set (getResultSet). */
    public boolean execute() throws SQLException {
        return statement.execute();
    }

    /** The result set of the last execute, or null when it gave none. */
    public DatabaseResultSetAPI getResultSet() throws SQLException {
        ResultSet resultSet = statement.getResultSet();
        return resultSet == null ? null : new DatabaseResultSetAPI(resultSet);
    }

    public void close() throws SQLException {
        statement.close();
    }
}
