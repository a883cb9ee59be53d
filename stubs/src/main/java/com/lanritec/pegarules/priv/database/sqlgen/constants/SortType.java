// Stand-in for the engine's sort orders.
package com.lanritec.pegarules.priv.database.sqlgen.constants;

public enum SortType {
    ASC,
    DESC
}
