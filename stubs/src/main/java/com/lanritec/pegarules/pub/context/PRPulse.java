// Stand-in for the engine's system pulse: the messages of one broadcast, the node it came from, and
// whether that node performs them too.
package com.lanritec.pegarules.pub.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Serializable pulse holding its own copy of the given messages, the origin node (which can be set
 * later), and whether the origin node also performs them.
 */
public class PRPulse implements Serializable {
    private final List<PRPulseMessage> messages;
    private final boolean performOnOriginNode;
    private String originatingNode;

    public PRPulse(Collection<PRPulseMessage> aMessages, boolean aPerformOnOriginNode) {
        this(aMessages, null, aPerformOnOriginNode);
    }

    public PRPulse(Collection<PRPulseMessage> aMessages, String aOriginatingNode, boolean aPerformOnOriginNode) {
        messages = new ArrayList<>(aMessages);
        originatingNode = aOriginatingNode;
        performOnOriginNode = aPerformOnOriginNode;
    }

    public void setOriginatingNode(String aNode) {
        originatingNode = aNode;
    }

    public String getOriginatingNode() {
        return originatingNode;
    }

    public boolean isPerformOnOriginNode() {
        return performOnOriginNode;
    }

    public List<PRPulseMessage> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return "PRPulse{from=" + originatingNode + ", performOnOrigin=" + performOnOriginNode + ", messages=" + messages + "}";
    }
}
