/*
 * Queues a Data-Admin-DB-ClassGroup record for a new class group. The constructor fills in a
 * default label and description. shouldPrepareObject rejects blank inputs and any group already on
 * the class-group queue. prepare appends a page to that queue and seeds it either from the class
 * group named by directedParent or from a fresh pyID key definition. It then writes the new class,
 * group, label, description and ruleset onto the page.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareClassGroup extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String  classGroupName;
  private final String  className;
  private final String  directedParent;
  private final String  label;
  private final String  description;
  private final String  rs;

  public PrepareClassGroup(INewApplicationTransaction transaction, String classGroupName, String className, String directedParent, String label, 
    String description, String rs) {
    super(transaction);
    this.classGroupName = classGroupName;
    this.className = className;
    this.directedParent = directedParent;
    // A blank label becomes "Classgroup for " plus the class name, and the description below then
    // defaults to that label. For class Org-App-Work with both blank, both read "Classgroup for
    // Org-App-Work".
    this.label = StringUtils.isBlank(label) ? "Classgroup for " + className : label;
    this.description = StringUtils.isBlank(description) ? this.label : description;
    this.rs = rs;
  }

  @Override
  public String getMilestone() {
    return String.format("Preparing class group %s for: %s", classGroupName, className);
  }

  @Override
  public String getActivityName() {
    return "pxPrepareDADBClassGroup";
  }

  @Override
  public String getKey() {
    return classGroupName;
  }

  @Override
  public String getType() {
    return "Data-Admin-DB-ClassGroup";
  }

  @Override
  public void prepare() {
    // The page is appended to the shared class-group queue before any lookup, so it is this queued
    // page that the later puts fill.
    preparedPage = queues.getClassGroups().append(aTools);

    // The record to copy from is looked up by directedParent, not by the new group's own name.
    ClipboardPage existingClassGroupPg = recordMgmtUtils.attemptOpenRecord(getType(), new String[]{ directedParent });
    if(existingClassGroupPg == null) {
      //No existing class group to copy from, so key the new one on pyID
      preparedPage.putString(".pyKeyDefList(1).pyKeyName", "pyID");
      preparedPage.putString(".pyKeyDefList(1).pyKeyCaption", "ID");
    } else {
      preparedPage.replace(existingClassGroupPg);
      // The copied page goes through the save-as cleanup before the values below overwrite its
      // keys.
      utils.removePropertiesForSaveAs(preparedPage);
    }
    
    preparedPage.putString("pyClassName", className);
    preparedPage.putString("pyClassGroup", classGroupName);
    preparedPage.putString("pyLabel", label);
    preparedPage.putString("pyDescription", description);
    preparedPage.putString("pyRuleSetName", rs);
  }

  @Override
  public boolean shouldPrepareObject() {
    String msg = "";
    // Only the first blank parameter is reported, checked in the order group name, class name,
    // parent, ruleset. Each message joins the code, the parameter and the activity with tabs.
    if (StringUtils.isBlank(classGroupName)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "ClassGroupName" + "\t" + "pxPrepareDADBClassGroup";
    } else if (StringUtils.isBlank(className)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "ClassName" + "\t" + "pxPrepareDADBClassGroup";
    } else if (StringUtils.isBlank(directedParent)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "DirectedParent" + "\t" + "pxPrepareDADBClassGroup";
    } else if (StringUtils.isBlank(rs)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "RuleSetName" + "\t" + "pxPrepareDADBClassGroup";
    }

    if (!"".equals(msg)) {
      configPage.addMessage(msg);
      return false;
    }
    
    // A group whose pyClassGroup is already on the queue is skipped without a message, so the same
    // group is queued once.
    return !queues.getClassGroups().isObjectAlreadyPrepared(classGroupName, "pyClassGroup");
  }

}
