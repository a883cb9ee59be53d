// Stand-in for the engine's description of a column of a table: its name.
package com.lanritec.pegarules.pub.database;

public class Column {
    private final String name;

    public Column(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }
}
