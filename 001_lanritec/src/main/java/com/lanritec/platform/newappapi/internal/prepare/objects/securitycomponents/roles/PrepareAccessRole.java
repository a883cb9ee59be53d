/*
 * Builds and queues the page for a new access role name. shouldPrepareObject records one message
 * for the first failed check and rejects the role; it also skips a name the queue already holds.
 * prepare fills the page and then either has the factory's role-objects preparer copy cloneFrom's
 * access objects under the new name, or links each listed dependent role.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.roles;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareAccessRole extends PrepareObject {
  
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String name;
  private final String label;
  private final String description;
  private final String rs;
  private final String rsv;
  private final String cloneFrom;
  private final String dependentOn;
  
  public PrepareAccessRole(INewApplicationTransaction transaction, String name, String label, String description, String rs, String rsv, String cloneFrom, String dependentOn) {
    super(transaction);
    this.name = name;
    this.label = label;
    this.description = description;
    this.cloneFrom = cloneFrom;
    this.dependentOn = dependentOn;
    this.rs = rs;
    this.rsv = rsv;
  }
  
  @Override
  public String getMilestone() {
    // dependentOn is checked first, so when both it and cloneFrom are set the message mentions
    // only the dependents.
    if (StringUtils.isNotBlank(dependentOn)) {
      return String.format("Preparing access role name: %s with dependents %s", name, dependentOn);
    } else if (StringUtils.isNotBlank(cloneFrom)) {
      return String.format("Preparing access role name: %s cloned from %s", name, cloneFrom);
    } else {
      return String.format("Preparing access role name: %s with no dependencies", name);
    }
  }

  @Override
  public String getActivityName() {
    return "pxPrepareAccessRole";
  }
  
  @Override
  public String getKey() {
    return name;
  }

  @Override
  public String getType() {
    return "Rule-Access-Role-Name";
  }

  @Override
  public void prepare() {
    preparedPage = transaction.getQueues().getAccessRoleNames().append(aTools);
    preparedPage.putString("pyAccessRole", name);
    preparedPage.putString("pyRuleSet", rs);
    preparedPage.putString("pyRuleSetVersion", rsv);
    // A blank label or description falls back to the role name; for name "App:User" and an empty
    // label, pyLabel becomes "App:User".
    preparedPage.putString("pyLabel", StringUtils.isBlank(label) ? name : label);
    preparedPage.putString("pyDescription", StringUtils.isBlank(description) ? name : description);
    
    manageCloneOrDependency(preparedPage);
       
  }

  /**
   * cloneFrom takes priority, so when it is set dependentOn is ignored; when both are blank
   * nothing is added.
   */
  void manageCloneOrDependency(ClipboardPage aPreparedPage) {
    // Setup preparedPage based on whether its a straight clone or if dependents are listed.
    if (StringUtils.isNotBlank(cloneFrom)) {
      // add reference to existing role for cloning functionality
      aPreparedPage.putString(".pyCloneFrom", cloneFrom);
      String newRoleName = aPreparedPage.getString("pyAccessRole");
      transaction.getFactory().getAccessRoleObjs(cloneFrom, newRoleName, rs).prepareObject();
    } else if (StringUtils.isNotBlank(dependentOn)) {
      manageDependency(aPreparedPage);
    }
  }
  
  void manageDependency(ClipboardPage aPreparedPage) {
    // Entries are split on commas and trimmed, so "App:A, App:B" checks "App:A" and then "App:B".
    String[] dependentOnRoles = dependentOn.split(",");
    for (String role : dependentOnRoles) {
      role = role.trim(); // remove white space
      if (recordMgmtUtils.checkRecordExists("Rule-Access-Role-Name", role, "", "")) {
        aPreparedPage.getProperty(".pyDependentRoles").getPageValue(-1).putString("pyAccessRole", role);
      } else {
        // The first missing role records an InvalidRole message and ends the loop; roles before it
        // stay on .pyDependentRoles and later ones are never checked.
        configPage.addMessage("pyNewAppAPI-InvalidRole\t" + role);
        break;
      }
    }
  }
  
  @Override
  public boolean shouldPrepareObject() {
    String msg = "";
    if (StringUtils.isBlank(name)) {
      msg = "pyNewAppAPI-ParamBlank\tAccessRoleName\tpxPrepareAccessRole";
    } else if (StringUtils.isBlank(rs)) {
      msg = "pyNewAppAPI-ParamBlank\tRuleSetName\tpxPrepareAccessRole";
    } else if (StringUtils.isBlank(rsv)) {
      msg = "pyNewAppAPI-ParamBlank\tRuleSetVersion\tpxPrepareAccessRole";
    } else if (StringUtils.isNotBlank(cloneFrom)) {
      // Only cloneFrom is checked for existence here; dependent roles are checked later, during
      // prepare.
      if (!recordMgmtUtils.checkRecordExists(this.getType(), this.cloneFrom, "", "")) {
        msg = "pyNewAppAPI-InvalidRole\t" +  cloneFrom;
      }
    }

    if (!"".equals(msg)) {
      configPage.addMessage(msg);
      return false;
    } else {
      // With every check passed, this is false only when the queue already holds a page whose
      // pyAccessRole equals name.
      return !transaction.getQueues().getAccessRoleNames().isObjectAlreadyPrepared(this.name, "pyAccessRole");
    }
    
  }

}
