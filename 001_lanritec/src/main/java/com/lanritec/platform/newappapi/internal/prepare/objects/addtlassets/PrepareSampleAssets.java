/*
 * Hands sample-asset preparation to a platform activity, run against the shared configuration page
 * with this tool's parameter page.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.addtlassets;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareSampleAssets extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  public PrepareSampleAssets(INewApplicationTransaction transaction) {
    super(transaction);
  }

  @Override
  public String getMilestone() {
    return "*** Preparing sample assets ***";
  }

  @Override
  public String getActivityName() {
    return "pzPrepareSampleAssets";
  }

  @Override
  public void prepare() {
    // The activity name is written out here rather than taken from getActivityName, so both
    // strings must be changed together.
    utils.callActivity(configPage, "pzPrepareSampleAssets", aTools.getParameterPage());
  }

}
