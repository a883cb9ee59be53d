package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * Interface for integration system manager
 */
public interface IntegrationSystemManager {
  /**
   * Create integration system
   *
   * @param name          name of the integration system
   * @param configuration The configuration
   * @return return clip board page
   */
  public ClipboardPage createIntegrationSystem(String name, String icon, RecordAPIConfiguration configuration);
}
