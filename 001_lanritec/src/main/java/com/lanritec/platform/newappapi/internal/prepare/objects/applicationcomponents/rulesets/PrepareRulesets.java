/*
 * Prepares the application's rule sets in order: the organization rule sets first, then either the
 * implementation rule sets when the defaults say an implementation is being built, or the
 * framework rule sets otherwise, never both.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareRulesets extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PrepareRulesets(INewApplicationTransaction transaction) {
    super(transaction);
  }

  @Override
  public String getMilestone() {
    return "*** Preparing rulesets ***";
  }

  @Override
  public String getActivityName() {
    return "pxPrepareRulesets";
  }

  @Override
  public void prepare() {
    this.transaction.getFactory().getOrgRulesets().prepareObject();

    if (this.defaults.isBuildingImpl()) {
      this.transaction.getFactory().getImplementationRulesets().prepareObject();
    } else {
      this.transaction.getFactory().getFrameworkRulesets().prepareObject();
    }
  }
}
