// Stand-in for the engine's directory of a thread's top-level pages.
package com.lanritec.pegarules.pub.context;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public interface PageDirectory {
    boolean removePage(String aName);

    void renamePage(ClipboardPage aPage, String aNewName);
}
