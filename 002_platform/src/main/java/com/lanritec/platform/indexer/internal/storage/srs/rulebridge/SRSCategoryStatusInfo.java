/*
 * Pairs a category type with a read-only view of the statuses by entity name; the name is read
 * from the category on each call.
 */
package com.lanritec.platform.indexer.internal.storage.srs.rulebridge;

import com.lanritec.pegarules.priv.biindexing.CategoryStatusInfo;
import com.lanritec.pegarules.priv.biindexing.IndexingStatusInfo;
import com.lanritec.platform.indexer.engine.model.CategoryType;

import java.util.Collections;
import java.util.Map;

/**
 * The SRS status of the entities of one displayed category.
 */
class SRSCategoryStatusInfo implements CategoryStatusInfo {

  private final CategoryType category;
  private final Map<String, IndexingStatusInfo> entities;

  SRSCategoryStatusInfo(CategoryType aCategory, Map<String, IndexingStatusInfo> aEntities) {
    category = aCategory;
    // The map is wrapped, not copied, so later changes to the caller's map show through, while
    // users of getEntities cannot change it.
    entities = Collections.unmodifiableMap(aEntities);
  }

  @Override
  public String getCategoryName() {
    return category.getName();
  }

  @Override
  public Map<String, IndexingStatusInfo> getEntities() {
    return entities;
  }
}
