/*
 * Builds a system-setting rule page of class Rule-Admin-System-Settings through chained
 * with-methods, each writing into the definition page inherited from the base builder and
 * returning the builder. initialize runs the default data transform, then creates one blank page
 * per production level in the pyProductionLevel list and marks the rule available, so
 * withProductionLevelSetting later only has to fill the page for a given level. Category, value
 * type and value class go onto the embedded pySettingMetaData page rather than the top level.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.appsetting;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.newappapi.datamgmt.builder.BaseBuilder;

public class ApplicationSettingsBuilder extends BaseBuilder<ApplicationSettingsBuilder> {

  public ApplicationSettingsBuilder(PegaAPI pegaAPI) {
    super(pegaAPI);
  }

  @Override
  protected String getClassName() {
    return "Rule-Admin-System-Settings";
  }

  @Override
  protected void initialize() {
    // pyRuleAvailable is set after the data transform, so "Yes" replaces whatever value the
    // transform may have put there.
    this.runDefaultDataTransform();
    this.initializeBlankProductionLevels();
    this.definition.putString("pyRuleAvailable", "Yes");
  }

  public ApplicationSettingsBuilder withName(String name) {
    // The same name fills both purpose and label, so the two stay equal unless one is set
    // elsewhere.
    this.definition.putString("pyPurpose", name);
    this.definition.putString("pyLabel", name);
    return this;
  }

  public ApplicationSettingsBuilder withOwningRuleSet(String owningRuleSet) {
    this.definition.putString("pyOwner", owningRuleSet);
    // The owning ruleset fills both pyOwner and pxRuleSetName, while withRuleSet sets pyRuleSet
    // separately.
    this.definition.putString("pxRuleSetName", owningRuleSet);
    return this;
  }

  public ApplicationSettingsBuilder withRuleSet(String ruleSet) {
    this.definition.putString("pyRuleSet", ruleSet);
    return this;
  }

  public ApplicationSettingsBuilder withRuleSetVersion(String ruleSetVersion) {
    this.definition.putString("pyRuleSetVersion", ruleSetVersion);
    return this;
  }

  public ApplicationSettingsBuilder withCategory(String categoryID) {
    ClipboardPage settingMetaData = this.definition.getPage("pySettingMetaData");
    settingMetaData.putString("pyCategoryName", categoryID);
    return this;
  }

  public ApplicationSettingsBuilder withValueType(String valueType) {
    ClipboardPage settingMetaData = this.definition.getPage("pySettingMetaData");
    settingMetaData.putString("pyValueType", valueType);
    return this;
  }

  public ApplicationSettingsBuilder withValueDefinition(String className) {
    ClipboardPage settingMetaData = this.definition.getPage("pySettingMetaData");
    settingMetaData.putString("pyValueClass", className);
    return this;
  }

  public ApplicationSettingsBuilder withProductionLevelSetting(ProductionLevel productionLevel, String endpointURL) {
    // The level number is the page-list index, e.g. QA gives index 3, which initialize already
    // created as a blank page.
    ClipboardPage settingPage = this.definition.getProperty("pyProductionLevel").getPageValue(productionLevel.getLevel());
    settingPage.putString("pySetting", endpointURL);
    return this;
  }

  @Override
  protected ApplicationSettingsBuilder self() {
    return this;
  }

  private void initializeBlankProductionLevels() {
    ClipboardProperty settingValueList = this.definition.getProperty("pyProductionLevel");
    // Reading each index creates an empty page for every production level.
    for (int index = 1; index <= ProductionLevel.PRODUCTION.getLevel(); index++) {
      settingValueList.getPageValue(index);
    }
  }
}
