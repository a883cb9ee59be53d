// Stand-in for the engine's dedicated queue processor (moved here from 002 so that the thread stand-in can hand it out).
package com.lanritec.pegarules.pub.context;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * A queue processor of its own: its registered activity processes each message.
 */
public interface DedicatedQueueProcessor {
    /** Queues the page at the commit of the open transaction; the message id. */
    String enqueue(ClipboardPage aMessagePage, EnqueueOperationConfig aConfig);

    /** Moves the broken item of the id back to the scheduled items. */
    boolean repair(String aItemId);
}
