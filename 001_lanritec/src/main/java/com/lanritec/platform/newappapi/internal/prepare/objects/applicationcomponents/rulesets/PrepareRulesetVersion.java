/*
 * Builds a ruleset version rule. prepare appends a page to the transaction's ruleset version queue
 * and copies the constructor values onto it. Unless prerequisites are skipped, it then hands this
 * object and the rule set type to a prerequisite configuration from the transaction's
 * configuration set factory, which sets its values.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareRulesetVersion extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String ruleset;
  private final String rsv;
  private final String label;
  private final String description;
  private final String usage;
  private final boolean skipPreReqs;
  private final String type;

  public PrepareRulesetVersion(
      INewApplicationTransaction transaction,
      String ruleset,
      String rsv,
      String label,
      String desc,
      String usage,
      boolean skipPreReqs,
      String rsType) {
    super(transaction);

    this.ruleset = ruleset;
    this.rsv = rsv;
    this.label = label;
    this.description = desc;
    this.usage = usage;
    this.skipPreReqs = skipPreReqs;
    this.type = rsType;
  }

  @Override
  public String getMilestone() {
    return String.format(
        "Preparing ruleset version: %s for ruleset: %s", this.rsv, this.ruleset);
  }

  @Override
  public String getKey() {
    // Rule set and version are joined with a colon, e.g. "Claims:01-01-01"; the char ':' is added
    // as text because the left operand is a String.
    return this.ruleset + ':' + this.rsv;
  }

  @Override
  public String getType() {
    return "Rule-RuleSet-Version";
  }

  @Override
  public void prepare() {
    this.preparedPage =
        this.transaction.getQueues().getRulesetVersions().append(aTools);

    this.preparedPage.putString("pyRuleSetName", this.ruleset);
    this.preparedPage.putString("pyRuleSet", this.ruleset);
    this.preparedPage.putString(".pyRuleSetVersionID", this.rsv);
    this.preparedPage.putString("pyLabel", this.label);
    this.preparedPage.putString("pyDescription", this.description);
    this.preparedPage.putString("pyUsage", this.usage);

    // The configuration receives this object, so this step belongs after preparedPage is filled;
    // with prerequisites skipped, the page holds only the six fields above.
    if (!this.skipPreReqs) {
      this.transaction
          .getConfigurationSetFactory()
          .getRsvPreReqsConfig(this, this.type)
          .setValuesForConfiguration();
    }
  }
}
