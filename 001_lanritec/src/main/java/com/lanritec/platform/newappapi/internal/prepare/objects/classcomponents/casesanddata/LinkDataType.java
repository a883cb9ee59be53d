/*
 * Links a data type class to a given application version by calling the pzAssociateClassWithApp
 * activity, then links that class's data object through the factory. shouldPrepareObject requires
 * a non-blank class name whose class definition exists, and it reports the first failure on the
 * config page.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class LinkDataType extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private final String key;
  private final String appName;
  private final String appVersion;
  private final String rs;
 
  /**
   * The application name and version are passed in here rather than read from the defaults, so the
   * target application is whatever the caller supplies.
   */
  public LinkDataType(INewApplicationTransaction transaction, String key, String appName, String appVersion, String rs) {
    super(transaction);
    this.key = key;
    this.appName = appName;
    this.appVersion = appVersion;
    this.rs = rs;
  }

  @Override
  public String getMilestone() {
    return String.format("Linking data type: %s to %s!%s", key, appName, appVersion);
  }

  @Override
  public String getType() {
    return "Data-Rule-AppMetadata";
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public void prepare() {  
    ParameterPage params = utils.getNewParameterPage();
    params.putString("ClassName", key);
    params.putString("AppName", appName);
    params.putString("AppVersion", appVersion);
    params.putString("RuleSetName", rs);
    params.putString("InvalidateDataPage", "true");
    params.putString("Commit", "false");
    //The data object is linked separately below
    params.putString("skipDataObjectAssociation", "true");
  
    // The activity is called with a null step page, and all its input is on the parameter page
    // built above.
    utils.callActivity(null, "pzAssociateClassWithApp", params);
    
    // Link the data object for this class as well
    transaction.getFactory().getDataObjects(key).prepareObject();
  }

  @Override
  public boolean shouldPrepareObject() {
    String msg = "";
    if (StringUtils.isBlank(key)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "ClassName" + "\t" + "LinkDataType";
    } else if (recordMgmtUtils.getClassDef(key) == null) {
      msg = "pyRecordAPI-ClassDNE" + "\t" + key;
    } 
    
    if (!"".equals(msg)) {
      configPage.addMessage(msg);
      return false;
    }
       
    return true;
  }
}
