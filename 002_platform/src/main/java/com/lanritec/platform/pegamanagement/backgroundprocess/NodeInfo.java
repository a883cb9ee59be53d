/*
 * Parses a node's version string into integer parts once, at construction, so comparisons between
 * tier nodes need no further parsing. A missing, blank or non-numeric version makes construction
 * fail with InvalidServiceDescriptionException.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.lanritec.platform.environment.nodeclassification.NodeClassification;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tier: its id and its version, compared part by part as numbers ("8.10" is newer
 * than "8.9").
 */
final class NodeInfo {
    private final String nodeId;
    private final String version;
    private final List<Integer> versionParts = new ArrayList<>();

    NodeInfo(String aNodeId, String aVersion) throws InvalidServiceDescriptionException {
        nodeId = aNodeId;
        version = aVersion;
        if (aVersion == null || aVersion.isBlank()) {
            throw new InvalidServiceDescriptionException("Node " + aNodeId + " has no version");
        }
        // Whitespace around the version is trimmed, then the version is split on dots: " 8.10 "
        // gives [8, 10]. An empty part, as in "8..1", or a letter, as in "8.1a", makes
        // Integer.valueOf fail.
        for (String part : aVersion.trim().split("\\.")) {
            try {
                versionParts.add(Integer.valueOf(part));
            } catch (NumberFormatException e) {
                throw new InvalidServiceDescriptionException("Node " + aNodeId + " has an invalid version: " + aVersion);
            }
        }
    }

    static NodeInfo currentNodeInfo(NodeClassification aNodeClassification) throws InvalidServiceDescriptionException {
        return new NodeInfo(aNodeClassification.getNodeId(), aNodeClassification.getNodeVersion());
    }

    /** Negative when this node's version is older than the other's. */
    int compareVersion(NodeInfo aOther) {
        // Walks the length of the longer list and pads the shorter one with zeros, so "8.1" equals
        // "8.1.0". The first differing part decides: 8.9 against 8.10 compares 9 with 10 and
        // returns a negative value.
        for (int i = 0; i < Math.max(versionParts.size(), aOther.versionParts.size()); i++) {
            int mine = i < versionParts.size() ? versionParts.get(i) : 0;
            int theirs = i < aOther.versionParts.size() ? aOther.versionParts.get(i) : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        // Prints the version string as it was given, not its parsed parts.
        return nodeId + "@" + version;
    }
}
