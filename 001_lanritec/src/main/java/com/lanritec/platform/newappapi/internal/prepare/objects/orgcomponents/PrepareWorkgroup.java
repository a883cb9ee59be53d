/*
 * Queues one work group record with its default workbasket and primary manager. The constructor
 * replaces a blank manager with a fixed administrator address. shouldPrepareObject requires only a
 * name and skips the work group if a record of that name exists. prepare appends a page to the
 * transaction's work group queue and writes the name, label, workbasket, manager and ruleset.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareWorkgroup extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String name;
  private final String label;
  private final String manager;
  private final String workbasket;
  private final String rs;

  public PrepareWorkgroup(final INewApplicationTransaction transaction, final String name, final String label, final String manager, final String workbasket, final String rs)
  {
    super(transaction);
    this.name = name;
    this.label = label;
    // Ensures the manager is never blank: null or whitespace becomes the fixed default address.
    this.manager = StringUtils.isBlank(manager) ? "administrator@lanritec.com" : manager;
    this.workbasket = workbasket;
    this.rs = rs;
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getMilestone()
   */
  @Override
  public String getMilestone()
  {
    return String.format("Preparing work group %s", name);
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getActivityName()
   */
  @Override
  public String getActivityName()
  {
    return "pxPrepareWorkGroup";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getKey()
   */
  @Override
  public String getKey()
  {
    return name;
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getType()
   */
  @Override
  public String getType()
  {
    return "Data-Admin-WorkGroup";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#prepare()
   */
  @Override
  public void prepare()
  {
    preparedPage = transaction.getQueues().getWorkGroups().append(aTools);

    preparedPage.putString(".pyWorkGroupName", name);

    // A label of exactly "" falls back to the name, so work group Claims with "" is labelled
    // Claims.
    preparedPage.putString("pyLabel", "".equals(label) ? name : label);

    // One workbasket fills both the workbasket and default workbasket fields. It is not checked,
    // so a blank value is stored as is.
    preparedPage.putString(".pyWorkBasket", workbasket);
    preparedPage.putString(".pyDefaultWorkBasket", workbasket);

    preparedPage.putString(".pyManager", manager);
    // The manager is written both as the single manager and as entry 1 of the managers list,
    // flagged primary.
    preparedPage.putString(".pyWorkGroupManagers(1).pyManager", manager);
    preparedPage.putString(".pyWorkGroupManagers(1).pyIsPrimaryManager", "true");
    preparedPage.putString("pyRuleSetName", rs);
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#shouldPrepareObject()
   */
  @Override
  public boolean shouldPrepareObject()
  {
    // Only the name is required. The workbasket and ruleset pass through whether or not they are
    // blank.
    String msg = "";
    if (StringUtils.isBlank(name))
    {
      msg = "pyNewAppAPI-ParamBlank\tWorkGroupName\tpxPrepareWorkGroup";
    }

    if (!"".equals(msg))
    {
      configPage.addMessage(msg);
      return false;
    }
    // Work groups are keyed by name alone. An existing one of that name means nothing is queued
    // and no message is added.
    return !recordMgmtUtils.checkRecordExists(getType(), name, "", "");
  }
}
