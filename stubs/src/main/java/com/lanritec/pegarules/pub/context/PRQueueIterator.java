// Stand-in for the engine's iterator over a queue's items: first, then next until null.
package com.lanritec.pegarules.pub.context;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.DatabaseException;

public interface PRQueueIterator {
    /** The first item, or null when the queue is empty. */
    ClipboardPage first();

    /** The next item, or null after the last. */
    ClipboardPage next() throws DatabaseException;
}
