/*
 * Queues one organization record for creation, keyed by its name. shouldPrepareObject requires a
 * name, a ruleset and a default access group, and skips the record if an organization of that name
 * already exists. prepare appends a page to the transaction's organization queue. It writes the
 * name, label and ruleset, the default access group and the top-level class onto that page.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareOrganization extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String name;
  private final String label;
  private final String rs;
  private final String accessGroup;
  private final String tlc;

  public PrepareOrganization(final INewApplicationTransaction transaction, final String name, final String label, final String rs, final String accessGroup, final String tlc)
  {
    super(transaction);
    this.name = name;
    this.label = label;
    this.rs = rs;
    this.accessGroup = accessGroup;
    this.tlc = tlc;
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getMilestone()
   */
  @Override
  public String getMilestone()
  {
    return String.format("Preparing organization: %s", name);
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getActivityName()
   */
  @Override
  public String getActivityName()
  {
    return "pxPrepareOrganization";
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
    return "Data-Admin-Organization";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#prepare()
   */
  @Override
  public void prepare()
  {
    preparedPage = transaction.getQueues().getOrganizations().append(aTools);

    preparedPage.putString("pyOrganization", name);
    // A label of exactly "" falls back to the organization name, while null is stored unchanged.
    // Organization Acme with label "" gets the label Acme.
    preparedPage.putString("pyLabel", "".equals(label) ? name : label);
    preparedPage.putString("pyRuleSetName", rs);
    preparedPage.putString("pyUseApplications", "true");
    // The access group is recorded twice: as the organization default, and as entry 1 of the
    // access group list, flagged default and labelled with the group's name.
    preparedPage.putString(".pyDefaultAccessGroup", accessGroup);
    preparedPage.putString(".pyAccessGroupList(1).pyDefaultAccessGroup", "true");
    preparedPage.putString(".pyAccessGroupList(1).pyLabel", accessGroup);
    // The top-level class is not among the checked parameters, so whatever the caller passed is
    // stored, blank included.
    preparedPage.putString(".pyTopLevelClass", tlc);
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#shouldPrepareObject()
   */
  @Override
  public boolean shouldPrepareObject()
  {
    // Only the first blank value among name, ruleset and access group is reported.
    String msg = "";
    if (StringUtils.isBlank(name))
    {
      msg = "pyNewAppAPI-ParamBlank\tOrgName\tpxPrepareOrganization";
    }
    else if (StringUtils.isBlank(rs))
    {
      msg = "pyNewAppAPI-ParamBlank\tRuleSetName\tpxPrepareOrganization";
    }
    else if (StringUtils.isBlank(accessGroup))
    {
      msg = "pyNewAppAPI-ParamBlank\tDefaultAccessGroup\tpxPrepareOrganization";
    }

    if (!"".equals(msg))
    {
      // The message carries tab-separated fields (key, parameter, activity). Returning false skips
      // the organization without an exception.
      configPage.addMessage(msg);
      return false;
    }
    // Organizations are keyed by name alone, so the division and unit slots are empty. A
    // same-named existing organization means nothing is queued and no message is added.
    return !recordMgmtUtils.checkRecordExists(getType(), name, "", "");
  }
}
