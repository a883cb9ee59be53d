// Stand-in for the engine's result set of a DatabasePreparedStatement: reads a JDBC result set.
package com.lanritec.pegarules.data.external.access;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import javax.sql.rowset.serial.SerialBlob;

public class DatabaseResultSetAPI {
    private final ResultSet resultSet;

    public DatabaseResultSetAPI(ResultSet aResultSet) {
        resultSet = aResultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public String getString(int aColumn) throws SQLException {
        return resultSet.getString(aColumn);
    }

    /** The column as a Blob; a bytea column (PostgreSQL's binary type) is read as its bytes. */
    public Blob getBlob(int aColumn) throws SQLException {
        if (resultSet.getMetaData().getColumnType(aColumn) == Types.BINARY) {
            byte[] bytes = resultSet.getBytes(aColumn);
            return bytes == null ? null : new SerialBlob(bytes);
        }
        return resultSet.getBlob(aColumn);
    }

    /** The JDBC result set under it. */
    public ResultSet getResultSet() {
        return resultSet;
    }

    public void close() throws SQLException {
        resultSet.close();
    }
}
