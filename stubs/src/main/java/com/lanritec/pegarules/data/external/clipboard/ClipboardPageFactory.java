// Stand-in for the engine's factory of free pages: a new page of the current thread with no name.
package com.lanritec.pegarules.data.external.clipboard;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;

public final class ClipboardPageFactory {
    private ClipboardPageFactory() {
    }

    public static ClipboardPage acquire() {
        return ThreadContainer.get().createPage("", "");
    }
}
