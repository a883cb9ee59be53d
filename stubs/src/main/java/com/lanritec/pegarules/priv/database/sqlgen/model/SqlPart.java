// Stand-in helper of the native SQL builder: a piece of a statement that writes its SQL text and
// collects the values it binds.
package com.lanritec.pegarules.priv.database.sqlgen.model;

import java.util.List;

public interface SqlPart {
    String toSql(List<Object> aBindings);
}
