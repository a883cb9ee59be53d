/*
 * Prepares the unit-layer rule set, named from the defaults, with type "Unit" and prerequisites
 * not skipped.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareUnitRulesets extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PrepareUnitRulesets(INewApplicationTransaction transaction) {
    super(transaction);
  }

  @Override
  public String getMilestone() {
    return "*** Preparing unit rulesets ***";
  }

  @Override
  public void prepare() {
    this.transaction
        .getFactory()
        .getRuleset(this.defaults.getUnitRsName(), "Unit", false)
        .prepareObject();
  }

  @Override
  public boolean shouldPrepareObject() {
    // This object is needed only for a unit layer, and PrepareImplementationRulesets reaches it
    // only when a division layer is also being built.
    return this.defaults.isBuildingUnitLayer();
  }
}
