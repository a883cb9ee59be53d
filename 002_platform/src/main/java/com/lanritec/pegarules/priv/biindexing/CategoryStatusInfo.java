package com.lanritec.pegarules.priv.biindexing;

import java.util.Map;

/**
 * The status of the entities of one category (work, data, rules), by entity name.
 */
public interface CategoryStatusInfo {

    String getCategoryName();

    Map<String, IndexingStatusInfo> getEntities();
}
