// Stand-in for the engine's requestor as the search sees it: the hash of its tenant's id.
package com.lanritec.pegarules.priv.context;

import com.lanritec.pegarules.pub.context.PRRequestor;

public interface PegaRequestor extends PRRequestor {
    /** The hash of the requestor's tenant id; blank when the node serves one tenant. */
    String getTenantIDHash();
}
