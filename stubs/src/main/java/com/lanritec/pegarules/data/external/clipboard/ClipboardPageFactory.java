// Stand-in for the engine's factory of free pages: a new page of the current thread with no name.
package com.lanritec.pegarules.data.external.clipboard;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;
import com.lanritec.pegarules.pub.context.ThreadContainer;

public final class ClipboardPageFactory {
    private ClipboardPageFactory() {
    }

    public static ClipboardPage acquire() {
        return ThreadContainer.get().createPage("", "");
    }

    /** A new page holding the stream's data (the stand-in's page stream); the flags are the engine's adoption options. */
    public static ClipboardPage acquireAndAdopt(byte[] aStream, boolean aFlag1, boolean aFlag2) throws InvalidStreamError {
        ClipboardPage page = acquire();
        page.adoptStreamForm(aStream);
        return page;
    }
}
