// Stand-in for the engine's virtual page list: columns and rows of a query result.
package com.lanritec.pegarules.data.external.access;

import java.util.List;

public interface VirtualPageList {
    List<String> getColumnNames();

    List<List<Object>> getDataAsTable();
}
