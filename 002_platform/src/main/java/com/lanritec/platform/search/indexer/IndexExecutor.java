package com.lanritec.platform.search.indexer;

import java.util.List;
import java.util.Map;

/**
 * Single requests to the search server's indexes.
 */
public interface IndexExecutor
{
    /**
     * Deletes from the index (a name ending in '*': every index whose name starts so) the documents whose
     * fields hold the values of any one of the maps (a null value matches any); their count.
     */
    long deleteDocuments(List<Map<String, String>> aFieldValues, String aIndexName);

    /** Deletes the document of the content's id from its index. */
    void deleteDocumentById(IndexContent aContent);
}
