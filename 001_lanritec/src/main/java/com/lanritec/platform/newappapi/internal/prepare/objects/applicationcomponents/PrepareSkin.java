/*
 * Builds a portal skin rule by copying the application template skin, naming it, placing it in the
 * given rule set and version, and pointing its inheritance at an existing skin.
 * shouldPrepareObject requires all four values and checks that the inherited-from skin exists.
 * prepare then fills a page appended to the transaction's skin queue.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareSkin extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String RULE_PORTAL_SKIN = "Rule-PortalSkin";

  private final String name;
  private final String rs;
  private final String rsv;
  private final String inheritsFrom;

  public PrepareSkin(
      INewApplicationTransaction transaction,
      String name,
      String rs,
      String rsv,
      String inheritsFrom) {
    super(transaction);

    this.name = name;
    this.rs = rs;
    this.rsv = rsv;
    this.inheritsFrom = inheritsFrom;
  }

  @Override
  public String getMilestone() {
    return String.format("Preparing skin: %s", this.name);
  }

  @Override
  public String getActivityName() {
    return "pxPrepareSkin";
  }

  @Override
  public String getKey() {
    return this.name;
  }

  @Override
  public String getType() {
    return RULE_PORTAL_SKIN;
  }

  @Override
  public void prepare() {
    this.preparedPage = this.transaction.getQueues().getSkins().append();

    // create the skin from the application skin template
    ClipboardPage templateSkinPg =
        recordMgmtUtils.attemptOpenRecord(RULE_PORTAL_SKIN, new String[] {"pzAppTemplate"});
    // The template replaces the appended page first and the save-as properties are stripped next,
    // so the puts below override template values rather than being overwritten by them.
    this.preparedPage.replace(templateSkinPg);
    utils.removePropertiesForSaveAs(this.preparedPage);

    this.preparedPage.putString(".pyPurpose", this.name);
    this.preparedPage.putString("pyLabel", this.name);
    this.preparedPage.putString("pyRuleSet", this.rs);
    this.preparedPage.putString("pyRuleSetVersion", this.rsv);
    this.preparedPage.putString("pyDescription", "Skin created by new application wizard");
    this.preparedPage.putString(".pyRuleAvailable", "Yes");
    this.preparedPage.putString(".pyMethodStatus", "");

    // This must follow the template copy, because replace would otherwise discard this entry. The
    // inheritance activity then runs on the finished page, with nameChanged passed as "true".
    this.preparedPage.putString(".pyInheritedSkins(1).pyPurpose", this.inheritsFrom);
    ParameterPage params = new ParameterPage();
    params.putString("nameChanged", "true");
    utils.callActivity(this.preparedPage, "pzUpdateInheritance", params);
  }

  @Override
  public boolean shouldPrepareObject() {
    String msg = "";

    if (StringUtils.isBlank(this.name)) {
      msg = "pyNewAppAPI-ParamBlank\tSkinName\tpxPrepareSkin";
    } else if (StringUtils.isBlank(this.rs)) {
      msg = "pyNewAppAPI-ParamBlank\tRuleSet\tpxPrepareSkin";
    } else if (StringUtils.isBlank(this.rsv)) {
      msg = "pyNewAppAPI-ParamBlank\tRuleSetVersion\tpxPrepareSkin";
    } else if (StringUtils.isBlank(this.inheritsFrom)) {
      msg = "pyNewAppAPI-ParamBlank\tInheritFrom\tpxPrepareSkin";
    } else if (!recordMgmtUtils.checkRecordExists(RULE_PORTAL_SKIN, this.inheritsFrom, "", "")) {
      msg = "pyNewAppAPI-InvalidInheritFrom\t" + this.inheritsFrom;
    }

    if (!"".equals(msg)) {
      this.configPage.addMessage(msg);
      return false;
    }

    return true;
  }
}
