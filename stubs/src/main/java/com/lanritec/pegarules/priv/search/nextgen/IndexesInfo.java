// Stand-in for the engine's list of the search server's indexes: the shipped (OOTB) ones and the
// dedicated ones, each with its status.
package com.lanritec.pegarules.priv.search.nextgen;

import java.util.LinkedHashMap;
import java.util.Map;

public class IndexesInfo {
    private final Map<String, SearchIndexStatus> ootbIndices = new LinkedHashMap<>();
    private final Map<String, SearchIndexStatus> dedicatedIndices = new LinkedHashMap<>();

    public Map<String, SearchIndexStatus> getOotbIndices() {
        return ootbIndices;
    }

    public Map<String, SearchIndexStatus> getDedicatedIndices() {
        return dedicatedIndices;
    }
}
