/*
 * Prepares the organization rule set named from the defaults, with type "Org" and prerequisites
 * not skipped. PrepareRuleset quietly returns false when that rule set already exists, instead of
 * reporting an error.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareOrgRulesets extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PrepareOrgRulesets(INewApplicationTransaction transaction) {
    super(transaction);
  }

  @Override
  public String getMilestone() {
    return "*** Preparing organization rulesets ***";
  }

  @Override
  public void prepare() {
    this.transaction
        .getFactory()
        .getRuleset(
            this.defaults.getOrgRsName(), "Org", false)
        .prepareObject();
  }
}
