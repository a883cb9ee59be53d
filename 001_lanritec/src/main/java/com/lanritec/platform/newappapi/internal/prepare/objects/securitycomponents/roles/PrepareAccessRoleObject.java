/*
 * Copies one existing access role object into a new role. The constructor opens the source record
 * by its instance key, and shouldPrepareObject allows work only if that record opened. prepare
 * then appends a page to the access-role-object queue, fills it with the source content, and
 * renames it to the new role in rs.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.roles;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareAccessRoleObject extends PrepareObject {
  
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String newRoleName;
  private final String rs;
  private final ClipboardPage existingRolePg;
  
  public PrepareAccessRoleObject(INewApplicationTransaction transaction, final String originalInsKey, String newRoleName, String rs) {
    super(transaction);
    existingRolePg = recordMgmtUtils.attemptOpenRecord(originalInsKey);
    this.newRoleName = newRoleName;
    this.rs = rs;
  }
  
  @Override
  public String getMilestone() {
    return String.format("Preparing access role object - access class: %s", existingRolePg.getString(".pyAccessToClass"));
  }

  @Override
  public String getKey() {
    return newRoleName;
  }

  @Override
  public String getType() {
    return "Rule-Access-Role-Obj";
  }

  @Override
  public void prepare() {
    // Save-as properties are stripped from the source before its content is copied into the queued
    // page.
    utils.removePropertiesForSaveAs(existingRolePg);

    // add preparedPage to array
    preparedPage = transaction.getQueues().getAccessRoleObjs().append();
    
    // replace page with existingRolePg
    preparedPage.replace(existingRolePg);
    
    // Set Pages values
    preparedPage.putString("pyAccessRole", newRoleName);
    preparedPage.putString("pyRuleSet", rs);
    
    // Process Cloned Rule References from List Property
    ClipboardProperty ruleReferences = preparedPage.getProperty(".pxRuleReferences");
    // Rule references are read with indexes 1 through size; each gets the new name, and its family
    // name in upper case, so "App:User" becomes "APP:USER".
    for (int i = 1; i <= ruleReferences.size(); i++) {
      ClipboardPage ruleRefPg = ruleReferences.getPageValue(i);
      ruleRefPg.putString(".pyRuleName", newRoleName);
      ruleRefPg.putString(".pxRuleFamilyName", newRoleName.toUpperCase());
    }
  }

  @Override
  public boolean shouldPrepareObject() {
    return (existingRolePg != null);
  }



}
