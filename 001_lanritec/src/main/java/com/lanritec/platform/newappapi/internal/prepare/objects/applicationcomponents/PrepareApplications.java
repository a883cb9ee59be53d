/*
 * Starts application preparation from the transaction defaults. It picks a factory overload by
 * whether the UI kit is being added, and refuses to proceed when the UI kit is requested but no
 * UIKit application version can be found.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import org.apache.commons.lang.StringUtils;

public class PrepareApplications extends PrepareObject {
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /**
   * Field initializers run after the superclass constructor, so advancedSettings must already be
   * set by it when this value is read.
   */
  private final boolean addUIKit = advancedSettings.isAddingUIKit();

  public PrepareApplications(INewApplicationTransaction transaction) {
    super(transaction);
  }

  @Override
  public String getMilestone() {
    return "*** Preparing applications ***";
  }

  @Override
  public String getActivityName() {
    return "pxPrepareApplications";
  }

  @Override
  public void prepare() {
    // Only the ten-argument overload carries the UI kit flag, passed as true. The nine-argument
    // call omits it.
    if(addUIKit) {
      transaction.getFactory().getApplication(defaults.getApplicationName(),
              defaults.getApplicationVersion(), defaults.getApplicationLabel(),
              defaults.getApplicationDescription(), defaults.getSkin(),
              defaults.getBuiltOnApplicationName(), defaults.getBuiltOnApplicationVersion(),
              defaults.getProjectMethodology(), defaults.isBuildingFramework(), true).prepareObject();
    } else {
      transaction.getFactory().getApplication(defaults.getApplicationName(),
              defaults.getApplicationVersion(), defaults.getApplicationLabel(),
              defaults.getApplicationDescription(), defaults.getSkin(),
              defaults.getBuiltOnApplicationName(), defaults.getBuiltOnApplicationVersion(),
              defaults.getProjectMethodology(), defaults.isBuildingFramework()).prepareObject();
    }
  }

  @Override
  public boolean shouldPrepareObject() {
    String msg = "";
    // A blank highest UIKit version means no UIKit application was found. It is reported as
    // Application-Not-Found with a tab before UIKit.
    if(addUIKit && StringUtils.isBlank(utils.getHighestApplicationVersion("UIKit"))) {
      msg = "Application-Not-Found\tUIKit";
    }
    if(!"".equals(msg)) {
      configPage.addMessage(msg);
      return false;
    }
    return true;
  }

}
