// Stand-in for the engine's SQL aggregates.
package com.lanritec.pegarules.priv.database.sqlgen.constants;

public enum AggregateType {
    COUNT,
    MIN,
    MAX,
    SUM,
    AVG
}
