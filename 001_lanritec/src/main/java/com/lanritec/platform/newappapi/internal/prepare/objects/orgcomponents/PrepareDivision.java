/*
 * Queues one organization-division record for creation. shouldPrepareObject checks the
 * organization, division and ruleset names. It then looks for an existing Data-Admin-OrgDivision
 * record with the same organization and division. prepare appends a page to the transaction's
 * division queue and fills it from the values given to the constructor. getType supplies the
 * record class that the existence check uses.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareDivision extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String orgName;
  private final String divName;
  private final String label;
  private final String rs;

  public PrepareDivision(final INewApplicationTransaction transaction, final String orgName, final String divName, final String label, final String rs)
  {
    super(transaction);
    this.orgName = orgName;
    this.divName = divName;
    this.label = label;
    this.rs = rs;
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getMilestone()
   */
  @Override
  public String getMilestone()
  {
    return String.format("Preparing division: '%s' for organization: '%s'", divName, orgName);
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getActivityName()
   */
  @Override
  public String getActivityName()
  {
    return "pxPrepareDivision";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getKey()
   */
  @Override
  public String getKey()
  {
    return divName;
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getType()
   */
  @Override
  public String getType()
  {
    return "Data-Admin-OrgDivision";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#prepare()
   */
  @Override
  public void prepare()
  {
    preparedPage = transaction.getQueues().getDivisions().append(aTools);
    preparedPage.putString("pyOrganization", orgName);
    preparedPage.putString("pyOrgDivision", divName);
    // Only the exact empty string falls back to the division name. A division Sales with label ""
    // is shown as Sales, but a null label is stored as null.
    preparedPage.putString("pyLabel", "".equals(label) ? divName : label);
    preparedPage.putString("pyRuleSetName", rs);
    preparedPage.putString("pyUseApplications", "true");
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#shouldPrepareObject()
   */
  @Override
  public boolean shouldPrepareObject()
  {
    // The checks run in order, so only the first blank parameter is reported. msg stays empty when
    // all three values are present.
    String msg = "";
    if (StringUtils.isBlank(orgName))
    {
      msg = "pyNewAppAPI-ParamBlank\tOrgName\tpxPrepareDivision";
    }
    else if (StringUtils.isBlank(divName))
    {
      msg = "pyNewAppAPI-ParamBlank\tDivName\tpxPrepareDivision";
    }
    else if (StringUtils.isBlank(rs))
    {
      msg = "pyNewAppAPI-ParamBlank\tRuleSetName\tpxPrepareDivision";
    }

    if (!"".equals(msg))
    {
      // A blank parameter does not throw. It adds a tab-separated message (key, parameter name,
      // activity) to the configuration page and skips this division.
      configPage.addMessage(msg);
      return false;
    }
    // Valid input is prepared only when no division with this organization and division name
    // exists. The empty string fills the unit slot of the key.
    return !recordMgmtUtils.checkRecordExists(getType(), orgName, divName, "");
  }
}
