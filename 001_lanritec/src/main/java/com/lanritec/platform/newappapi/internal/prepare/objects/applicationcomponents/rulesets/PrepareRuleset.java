/*
 * Builds a rule set rule and its first version for the new application. prepare appends a page to
 * the transaction's rule set queue, fills in the rule set fields and adds a 01-01-01 entry to its
 * version list. It then has the factory prepare a separate ruleset version object with the same
 * ID, which handles the prerequisites. shouldPrepareObject rejects a blank name and an existing
 * rule set, but existing Org, OrgInt, Div and Unit rule sets are skipped without a message.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareRuleset extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String name;
  private final String type;
  private final boolean skipPreReqs;

  public PrepareRuleset(
      INewApplicationTransaction transaction, String name, String type, boolean skipPreReqs) {
    super(transaction);

    this.name = name;
    this.type = type;
    this.skipPreReqs = skipPreReqs;
  }

  @Override
  public String getMilestone() {
    return String.format("Preparing ruleset: %s", this.name);
  }

  @Override
  public String getActivityName() {
    return "pxPrepareRuleset";
  }

  @Override
  public String getKey() {
    return this.name;
  }

  @Override
  public String getType() {
    return "Rule-RuleSet-Name";
  }

  @Override
  public void prepare() {
    this.preparedPage = this.transaction.getQueues().getRulesets().append(aTools);

    setValuesOnRuleset();

    addRulesetVersionToRuleset();

    // add a ruleset version rule to handle the actual prereq configuration for the ruleset
    this.transaction
        .getFactory()
        .getRulesetVersion(
            this.name,
            "01-01-01",
            this.name + " 01-01-01",
            this.name,
            "Generated automatically through New Application process",
            this.skipPreReqs,
            this.type)
        .prepareObject();
  }

  private void setValuesOnRuleset() {
    this.preparedPage.putString("pyRuleSetName", this.name);
    this.preparedPage.putString("pyRuleSet", this.name);
    this.preparedPage.putString("pyLabel", this.name + " RuleSet");
    this.preparedPage.putString("pyDescription", "Ruleset for " + this.name);
    this.preparedPage.putString("pyUsage", "Generated automatically through New Application process");
    this.preparedPage.putString(".pyUseCheckOut", "false");

    // pyAppBasedValidation mirrors skipPreReqs. When prerequisites are kept, .pyUpdateRSToABV is
    // false only for types Org and OrgInt, and this check is case-sensitive. Type "Impl" gives
    // "false" and "true"; type "Org" gives "false" and "false". When prerequisites are skipped,
    // .pyUpdateRSToABV is not set.
    this.preparedPage.putString("pyAppBasedValidation", String.valueOf(this.skipPreReqs));

    if (!this.skipPreReqs) {
      boolean updateRsToABV = !("Org".equals(this.type) || "OrgInt".equals(this.type));
      this.preparedPage.putString(".pyUpdateRSToABV", String.valueOf(updateRsToABV));
    }
  }

  private void addRulesetVersionToRuleset() {
    // add a ruleset version to the page
    ClipboardPage newRsvPg = this.preparedPage.getProperty(".pyRuleSetVersionList").getPageValue(-1);
    newRsvPg.putString("pyRuleSetName", this.name);
    newRsvPg.putString("pyRuleSet", this.name);
    newRsvPg.putString(".pyRuleSetVersionID", "01-01-01");
    newRsvPg.putString("pyLabel", this.name + " 01-01-01");
    newRsvPg.putString("pyDescription", this.name);
    newRsvPg.putString("pyUsage", "Generated automatically through New Application process");
  }

  @Override
  public boolean shouldPrepareObject() {
    String msg = "";

    if (StringUtils.isBlank(this.name)) {
      msg = "pyNewAppAPI-ParamBlank\tRuleSetName\tpxPrepareRuleSet";
    } else if (recordMgmtUtils.checkRecordExists(this.getType(), this.name, "", "")) {
      if ("Org".equalsIgnoreCase(this.type)
          || "OrgInt".equalsIgnoreCase(this.type)
          || "Div".equalsIgnoreCase(this.type)
          || "Unit".equalsIgnoreCase(this.type)) {
        return false;
      }
      msg = "pyNewAppAPI-RuleSetExists\t" + this.name;
    }

    if (!msg.isEmpty()) {
      this.configPage.addMessage(msg);
      return false;
    }

    return true;
  }
}
