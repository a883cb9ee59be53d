// Stand-in for the engine's options of a search re-initialization: the action (reinit,
// refreshClients, refreshDataNodes) and the node settings that come with it.
package com.lanritec.pegarules.priv.search.nextgen;

public class Options {
    private final String action;
    private final NodeSettings nodeSettings;

    private Options(Builder aBuilder) {
        action = aBuilder.action;
        nodeSettings = aBuilder.nodeSettings;
    }

    public String getAction() {
        return action;
    }

    public NodeSettings getNodeSettings() {
        return nodeSettings;
    }

    @Override
    public String toString() {
        return "Options[action=" + action + ", nodeSettings=" + nodeSettings + "]";
    }

    public static class Builder {
        private String action;
        private NodeSettings nodeSettings;

        public Builder action(String aAction) {
            action = aAction;
            return this;
        }

        public Builder nodeSettings(NodeSettings aNodeSettings) {
            nodeSettings = aNodeSettings;
            return this;
        }

        public Options build() {
            return new Options(this);
        }
    }
}
