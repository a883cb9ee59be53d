/*
 * Prepares the division-layer rule set, named from the defaults, with type "Div" and prerequisites
 * not skipped.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareDivRulesets extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PrepareDivRulesets(INewApplicationTransaction transaction) {
    super(transaction);
  }

  @Override
  public String getMilestone() {
    return "*** Preparing division rulesets ***";
  }

  @Override
  public void prepare() {
    this.transaction
        .getFactory()
        .getRuleset(this.defaults.getDivRsName(), "Div", false)
        .prepareObject();
  }

  @Override
  public boolean shouldPrepareObject() {
    // This object is needed only when the defaults say a division layer is being built.
    return this.defaults.isBuildingDivisionLayer();
  }
}
