/*
 * Queues the routing table rule named pyRoutingTable for an application in a given rule set.
 * shouldPrepareObject requires appName and then rs to be non-blank and records a message for the
 * first blank one. prepare appends a page to the routing-table queue and fills it with fixed
 * values.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareRoutingTable extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String appName;
  private final String rs;

  public PrepareRoutingTable(INewApplicationTransaction transaction, String appName, String rs) {
    super(transaction);
    this.appName = appName;
    this.rs = rs;
  }
  
  @Override
  public String getMilestone() {
    // The rule name is fixed, so every application gets the same key; only the application name in
    // the message varies.
    String routingTable = "pyRoutingTable";
    return String.format("Preparing routing table: '%s' for application: '%s'", routingTable, appName);
  }

  @Override
  public String getKey() {
    return "pyRoutingTable";
  }

  @Override
  public String getType() {
    return "Rule-UI-Routing";
  }

  @Override
  public void prepare() {
    preparedPage = queues.getRoutingTables().append(aTools);
    preparedPage.putString("pyRuleSet", rs);
    preparedPage.putString("pyLabel", "Routing Table");
    preparedPage.putString("pyProductName", appName);
    preparedPage.putString("pyRuleName", "pyRoutingTable");
    // The version is fixed at "01-01-01", and the three pz properties below repeat its major,
    // minor and patch parts, "01" each, so they must change together.
    preparedPage.putString("pyRuleSetVersion", "01-01-01");
    preparedPage.putString("pzRuleSetVersionMajor", "01");
    preparedPage.putString("pzRuleSetVersionMinor", "01");
    preparedPage.putString("pzRuleSetVersionPatch", "01");
  }
  
  @Override
  public boolean shouldPrepareObject() {
    String msg = "";
    if (StringUtils.isBlank(appName)) {
      // appName is checked before rs, so when both are blank only the AppName message is recorded.
      msg = "pyNewAppAPI-ParamBlank\tAppName\tPrepareRoutingTable";
    } else if (StringUtils.isBlank(rs)) {
      msg = "pyNewAppAPI-ParamBlank\tRuleSetName\tPrepareRoutingTable";
    }

    if (!"".equals(msg)) {
      configPage.addMessage(msg);
      return false;
    } else {
      return true;
    }
  }
  
}
