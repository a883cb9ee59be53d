package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * Interface for application settings
 */
public interface ApplicationSettingsManager {
  /**
   * Both methods take application name and version first and return the resulting setting as a
   * clipboard page.
   */
  ClipboardPage createAuthProfileAppSetting(String applicationName, String applicationVersion, String connectorName, String authProfileName, String dataSourceName, RecordAPIConfiguration configuration);
  ClipboardPage createResourcePathAppSetting(String applicationName, String applicationVersion, String resourceName, String label, String ruleset, RecordAPIConfiguration configuration);
}
