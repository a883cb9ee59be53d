// Stand-in for the engine's iterator over a list's result pages.
package com.lanritec.pegarules.priv.database;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import java.util.Iterator;

public class ResultPageIterator implements Iterator<ClipboardPage> {
    private final Iterator<ClipboardPage> pages;

    public ResultPageIterator(Iterator<ClipboardPage> aPages) {
        pages = aPages;
    }

    @Override
    public boolean hasNext() {
        return pages.hasNext();
    }

    @Override
    public ClipboardPage next() {
        return pages.next();
    }
}
