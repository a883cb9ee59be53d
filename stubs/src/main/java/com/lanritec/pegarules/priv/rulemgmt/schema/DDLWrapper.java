// Stand-in for the engine's DDL statement type: what the engine's database reads to run a statement.
package com.lanritec.pegarules.priv.rulemgmt.schema;

import java.util.List;

public interface DDLWrapper {
    String getStatement();

    /** One of the engine's execute-as values: 0 user, 1 admin. */
    int getExecuteAs();

    boolean usePreparedStatement();

    /** The values of the statement's '?' placeholders, in order, or null. */
    List<Object> getInserts();
}
