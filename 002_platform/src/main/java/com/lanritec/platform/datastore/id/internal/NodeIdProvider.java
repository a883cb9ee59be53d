/*
 * Gives the unique ID of the injected node, asking the node on each call.
 */
package com.lanritec.platform.datastore.id.internal;

import com.google.inject.Inject;
import com.lanritec.pegarules.priv.context.PegaNode;

/** This node's ID. */
public class NodeIdProvider {
	private final PegaNode node;

	@Inject
	public NodeIdProvider(PegaNode aNode) {
		node = aNode;
	}

	String getNodeId() {
		return node.getNodeUniqueID();
	}
}
