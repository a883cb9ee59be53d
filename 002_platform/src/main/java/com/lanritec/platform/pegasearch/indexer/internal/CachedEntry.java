package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * A class's search settings (its Data-CustomProperties-Search instance) as the data model cache holds them.
 */
public class CachedEntry
{
    private final ClipboardPage modelPage;

    public CachedEntry(ClipboardPage modelPage)
    {
        this.modelPage = modelPage;
    }

    /** The class's Data-CustomProperties-Search instance, or null when it has none. */
    public ClipboardPage getModelPage()
    {
        return modelPage;
    }
}
