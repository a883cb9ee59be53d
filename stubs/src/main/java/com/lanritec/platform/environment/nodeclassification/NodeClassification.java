// Stand-in for the platform's node classification: the node types of this node (the node setting
// node/nodeTypes, comma separated, else Universal) and the node's id and version.
package com.lanritec.platform.environment.nodeclassification;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.context.PegaNode;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class NodeClassification {
    public enum NODE_TYPE {
        UNIVERSAL("Universal");

        private final String name;

        NODE_TYPE(String aName) {
            name = aName;
        }

        public String getName() {
            return name;
        }
    }

    private final List<String> nodeTypes = new ArrayList<>();
    private final PegaNode node;

    @Inject
    public NodeClassification(SystemSettings aSettings, PegaNode aNode) {
        node = aNode;
        String types = aSettings.getDynamic("node", "nodeTypes");
        if (types != null) {
            for (String type : types.split(",")) {
                if (!type.isBlank()) {
                    nodeTypes.add(type.trim());
                }
            }
        }
        if (nodeTypes.isEmpty()) {
            nodeTypes.add(NODE_TYPE.UNIVERSAL.getName());
        }
    }

    public List<String> getNodeTypesEnabledOnCurrentNode() {
        return new ArrayList<>(nodeTypes);
    }

    public String getNodeId() {
        return node.getNodeUniqueID();
    }

    public String getNodeVersion() {
        return node.getVersion();
    }
}
