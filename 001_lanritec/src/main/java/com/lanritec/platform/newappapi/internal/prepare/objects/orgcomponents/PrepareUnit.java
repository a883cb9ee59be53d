/*
 * Queues one organization-unit record, which sits under a given organization and division.
 * shouldPrepareObject requires all four of organization, division, unit and ruleset names. It then
 * skips the unit when a Data-Admin-OrgUnit record with the same three-part key exists. prepare
 * appends a page to the transaction's unit queue and fills it. Unlike the organization and
 * division pages, this page gets no pyUseApplications flag.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareUnit extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String orgName;
  private final String divName;
  private final String unitName;
  private final String label;
  private final String rs;

  public PrepareUnit(final INewApplicationTransaction transaction, final String orgName, final String divName, final String unitName, final String label, final String rs)
  {
    super(transaction);
    this.orgName = orgName;
    this.divName = divName;
    this.unitName = unitName;
    this.label = label;
    this.rs = rs;
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getMilestone()
   */
  @Override
  public String getMilestone()
  {
    return String.format("Preparing unit: '%s' for organization: '%s' and division: '%s'",
        unitName, orgName, divName);
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getActivityName()
   */
  @Override
  public String getActivityName()
  {
    return "pxPrepareUnit";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getKey()
   */
  @Override
  public String getKey()
  {
    return unitName;
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getType()
   */
  @Override
  public String getType()
  {
    return "Data-Admin-OrgUnit";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#prepare()
   */
  @Override
  public void prepare()
  {
    preparedPage = transaction.getQueues().getUnits().append(aTools);
    preparedPage.putString("pyOrganization", orgName);
    preparedPage.putString("pyOrgDivision", divName);
    preparedPage.putString("pyOrgUnit", unitName);
    // Only the exact empty string falls back to the unit name. Unit Claims with label "" is shown
    // as Claims.
    preparedPage.putString("pyLabel", "".equals(label) ? unitName : label);
    preparedPage.putString("pyRuleSetName", rs);
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#shouldPrepareObject()
   */
  @Override
  public boolean shouldPrepareObject()
  {
    // The four checks run in order and stop at the first blank value, so a blank organization
    // hides a blank unit name.
    String msg = "";
    if (StringUtils.isBlank(orgName))
    {
      msg = "pyNewAppAPI-ParamBlank\tOrgName\tpxPrepareUnit";
    }
    else if (StringUtils.isBlank(divName))
    {
      msg = "pyNewAppAPI-ParamBlank\tDivName\tpxPrepareUnit";
    }
    else if (StringUtils.isBlank(unitName))
    {
      msg = "pyNewAppAPI-ParamBlank\tUnitName\tpxPrepareUnit";
    }
    else if (StringUtils.isBlank(rs))
    {
      msg = "pyNewAppAPI-ParamBlank\tRuleSetName\tpxPrepareUnit";
    }

    if (!"".equals(msg))
    {
      // Adds a tab-separated message of key, parameter name and activity, then skips the unit.
      configPage.addMessage(msg);
      return false;
    }
    // The full organization, division and unit triple forms the key. The same unit name under
    // another division does not block creation.
    return !recordMgmtUtils.checkRecordExists(getType(), orgName, divName, unitName);
  }
}
