// Stand-in for the engine's search settings of one node: its index directory and whether it holds data.
package com.lanritec.pegarules.priv.search.nextgen;

public class NodeSettings {
    private final String indexDirectory;
    private final boolean data;

    public NodeSettings(String aIndexDirectory, boolean aData) {
        indexDirectory = aIndexDirectory;
        data = aData;
    }

    public String getIndexDirectory() {
        return indexDirectory;
    }

    public boolean isData() {
        return data;
    }
}
