/*
 * Prepares the implementation layer in a fixed order. The division rule sets come first, then the
 * unit rule sets, then the implementation rule set itself, typed "Impl", which is prepared on
 * every call.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareImplementationRulesets extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PrepareImplementationRulesets(INewApplicationTransaction transaction) {
    super(transaction);
  }

  @Override
  public String getMilestone() {
    return "*** Preparing implementation rulesets ***";
  }

  @Override
  public void prepare() {
    // Unit preparation is nested inside the division check, so a unit-layer flag with no division
    // layer prepares no unit rule sets.
    if (this.defaults.isBuildingDivisionLayer()) {
      this.transaction.getFactory().getDivisionRulesets().prepareObject();

      if (this.defaults.isBuildingUnitLayer()) {
        this.transaction.getFactory().getUnitRulesets().prepareObject();
      }
    }

    this.transaction
        .getFactory()
        .getRuleset(
            this.defaults.getImplRsName(), "Impl", false)
        .prepareObject();
  }
}
