package com.lanritec.pegarules.pub.context;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * The standard queue processor: each message names the activity that processes it.
 */
public interface StandardQueueProcessor {
    /** Queues the page for the activity at the commit of the open transaction; the message id. */
    String enqueue(String aActivityName, ClipboardPage aMessagePage, EnqueueOperationConfig aConfig);
}
