package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * Interface for category manager
 */
public interface CategoryManager {
  /**
   * Takes the integration system and parent category ID along with the category ID.
   */
  ClipboardPage createCategory(String categoryID, String integrationSystem, String parentCategoryId, RecordAPIConfiguration configuration);
}
