package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * Interface for category manager
 */
public interface CategoryManager {
  /**
   * Takes the class and application names along with the category name.
   */
  ClipboardPage createCategory(String categoryName, String classname, String applicationName, RecordAPIConfiguration configuration);
}
