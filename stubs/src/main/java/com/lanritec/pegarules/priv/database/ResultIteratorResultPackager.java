// Stand-in for the engine's holder of a list's result pages, read through an iterator.
package com.lanritec.pegarules.priv.database;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;

public class ResultIteratorResultPackager {
    private final List<ClipboardPage> pages = new ArrayList<>();
    private boolean closed;

    /** Adds a result page (the database's list does). */
    public void add(ClipboardPage aPage) {
        pages.add(aPage);
    }

    public ResultPageIterator getResultIter() {
        if (closed) {
            throw new IllegalStateException("The results are closed");
        }
        return new ResultPageIterator(pages.iterator());
    }

    public void close() throws com.lanritec.pegarules.pub.database.DatabaseException {
        closed = true;
        pages.clear();
    }
}
