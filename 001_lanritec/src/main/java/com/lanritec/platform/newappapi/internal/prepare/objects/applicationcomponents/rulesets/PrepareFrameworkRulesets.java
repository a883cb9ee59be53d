/*
 * Asks the transaction factory for the framework rule set, named from the defaults, with type "Fw"
 * and prerequisites not skipped, and prepares it. This class has no validation of its own;
 * PrepareRulesets picks it when no implementation is being built.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareFrameworkRulesets extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PrepareFrameworkRulesets(INewApplicationTransaction transaction) {
    super(transaction);
  }

  @Override
  public String getMilestone() {
    return "*** Preparing framework rulesets ***";
  }

  @Override
  public void prepare() {
    this.transaction
        .getFactory()
        .getRuleset(
            this.defaults.getFwRsName(), "Fw", false)
        .prepareObject();
  }
}
