/*
 * Links a data object, named by its purpose, to the current application by calling the
 * pxAssociateDataObject activity. The call passes the purpose, a ruleset, and the application name
 * and version that were captured from the defaults at construction. Validation only requires a
 * non-blank purpose.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class LinkDataObject extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private final String purpose;
  private final String appName;
  private final String appVersion;

  public LinkDataObject(INewApplicationTransaction transaction, String purpose) {
    super(transaction);
    this.purpose = purpose;
    appName = defaults.getApplicationName();
    appVersion = defaults.getApplicationVersion();
  }

  @Override
  public String getMilestone() {
    return String.format("Linking data object: %s to application: %s!%s", purpose, appName, appVersion);
  }

  @Override
  public String getType() {
    return "Data-AppMetadata";
  }

  @Override
  public String getKey() {
    return purpose;
  }

  @Override
  public void prepare() {
    ParameterPage params = utils.getNewParameterPage();
    params.putString("dataObjectPurpose", purpose);
    params.putString("appName", appName);
    params.putString("appVersion", appVersion);
    // The association goes into the implementation ruleset when an implementation layer is being
    // built, and into the framework ruleset otherwise.
    params.putString("ruleSetName", defaults.isBuildingImpl() ? defaults.getImplRsName() : defaults.getFwRsName());
    params.putString("commit", "false");
    // The activity runs on a fresh Data-AppMetadata page created here rather than on preparedPage,
    // so nothing is appended to a queue.
    utils.callActivity(aTools.createPage("Data-AppMetadata", ""), "pxAssociateDataObject", params);
  }

  @Override
  public boolean shouldPrepareObject() {
    String msg = "";
    if (StringUtils.isBlank(purpose)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "DataObjectPurpose" + "\t" + "LinkDataObject";
    }

    if (!"".equals(msg)) {
      configPage.addMessage(msg);
      return false;
    }
    
    return true;
  }
}
