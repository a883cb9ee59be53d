// Stand-in for the engine's interface of direct (save-time) indexing: a saved or deleted instance goes
// straight to its index. The search part implements it.
package com.lanritec.pegarules.priv.search.nextgen;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public interface BulkIndexUpdateAPI {
    void addToIndex(ClipboardPage aPage, IndexDetails aIndexDetails);

    void deleteFromIndex(ClipboardPage aPage, IndexDetails aIndexDetails);
}
