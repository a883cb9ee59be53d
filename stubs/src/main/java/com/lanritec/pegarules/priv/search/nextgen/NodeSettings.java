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

    @Override
    public String toString() {
        return "NodeSettings[data=" + data + ", indexDirectory=" + indexDirectory + "]";
    }

    public static class Builder {
        private String indexDirectory;
        private boolean data;

        public Builder data(boolean aData) {
            data = aData;
            return this;
        }

        public Builder indexDirectory(String aIndexDirectory) {
            indexDirectory = aIndexDirectory;
            return this;
        }

        public NodeSettings build() {
            return new NodeSettings(indexDirectory, data);
        }
    }
}
