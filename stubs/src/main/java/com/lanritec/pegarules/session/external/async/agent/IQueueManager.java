// Stand-in for the engine's queue manager as the agents' queues see it: an item is queued for an agent.
package com.lanritec.pegarules.session.external.async.agent;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.DatabaseException;

public interface IQueueManager {
    /**
     * Queues the item (an instance of its queue class) for its agent.
     *
     * @param aDeferred whether the item is written at the commit of the open transaction, not at once
     */
    void enqueueLightWeight(ClipboardPage aItem, boolean aDeferred, boolean aLock) throws DatabaseException;
}
