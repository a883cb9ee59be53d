package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * Interface for application settings
 */
public interface ApplicationSettingsManager {
  /**
   * Both methods take name, owning ruleset, ruleset and category first and return the resulting
   * setting as a clipboard page.
   */
  ClipboardPage createAuthProfileAppSetting(String name, String owningRuleSet, String ruleSet, String categoryID, String authProfile, RecordAPIConfiguration configuration);
  ClipboardPage createResourcePathAppSetting(String name, String owningRuleSet, String ruleSet, String categoryID, String baseURL, RecordAPIConfiguration configuration);
}
