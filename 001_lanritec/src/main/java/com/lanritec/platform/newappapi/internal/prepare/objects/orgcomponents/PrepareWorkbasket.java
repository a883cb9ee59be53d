/*
 * Queues one workbasket record tied to an organization, division, unit and work group.
 * shouldPrepareObject requires the name and all four placement values. It then skips the
 * workbasket when a Data-Admin-WorkBasket record of that name already exists. prepare appends a
 * page to the transaction's workbasket queue and writes the label, name, placement and ruleset.
 * Workbaskets are keyed by name alone, so placement does not affect the existence check.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareWorkbasket extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String name;
  private final String org;
  private final String div;
  private final String unit;
  private final String workGroup;
  private final String label;
  private final String rs;

  public PrepareWorkbasket(final INewApplicationTransaction transaction, final String name, final String org, final String div, final String unit, final String workGroup, final String label, final String rs)
  {
    super(transaction);
    this.name = name;
    this.org = org;
    this.div = div;
    this.unit = unit;
    this.workGroup = workGroup;
    this.label = label;
    this.rs = rs;
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getMilestone()
   */
  @Override
  public String getMilestone()
  {
    return String.format("Preparing workbasket %s", name);
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getActivityName()
   */
  @Override
  public String getActivityName()
  {
    return "pxPrepareWorkbasket";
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
    return "Data-Admin-WorkBasket";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#prepare()
   */
  @Override
  public void prepare()
  {
    preparedPage = transaction.getQueues().getWorkbaskets().append(aTools);

    // Only the exact empty string falls back to the name. Workbasket default@Acme with label "" is
    // shown as default@Acme.
    preparedPage.putString("pyLabel", "".equals(label) ? name : label);
    preparedPage.putString(".pyWorkBasket", name);
    preparedPage.putString("pyOrganization", org);
    preparedPage.putString("pyOrgDivision", div);
    preparedPage.putString("pyOrgUnit", unit);
    preparedPage.putString("pyRuleSetName", rs);
    // The work group is written as given. It has no existence check, only the blank check below.
    preparedPage.putString(".pyWorkGroup", workGroup);
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#shouldPrepareObject()
   */
  @Override
  public boolean shouldPrepareObject()
  {
    // Five checks in order, reporting the first blank value. The ruleset is not among them.
    String msg = "";
    if (StringUtils.isBlank(name))
    {
      msg = "pyNewAppAPI-ParamBlank\tWorkbasketName\tpxPrepareWorkbasket";
    }
    else if (StringUtils.isBlank(org))
    {
      msg = "pyNewAppAPI-ParamBlank\tOrgName\tpxPrepareWorkbasket";
    }
    else if (StringUtils.isBlank(div))
    {
      msg = "pyNewAppAPI-ParamBlank\tDivName\tpxPrepareWorkbasket";
    }
    else if (StringUtils.isBlank(unit))
    {
      msg = "pyNewAppAPI-ParamBlank\tUnitName\tpxPrepareWorkbasket";
    }
    else if (StringUtils.isBlank(workGroup))
    {
      msg = "pyNewAppAPI-ParamBlank\tWorkgroupName\tpxPrepareWorkbasket";
    }

    if (!"".equals(msg))
    {
      // A tab-separated message (key, parameter, activity) is added and the workbasket is skipped.
      configPage.addMessage(msg);
      return false;
    }
    // Only the name is looked up. A same-named workbasket in another organization also stops
    // preparation.
    return !recordMgmtUtils.checkRecordExists(getType(), name, "", "");
  }
}
