/*
 * Prepares the workbaskets for a new application. It creates one default workbasket for the
 * organization, then one workbasket per queued access group, all in the default organization,
 * division and unit. Every workbasket uses the organization ruleset and the work group passed to
 * the constructor. Each is created through the transaction factory and validates itself when
 * prepareObject is called.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareWorkbaskets extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String workGroup;

  public PrepareWorkbaskets(final INewApplicationTransaction transaction, final String workGroup)
  {
    super(transaction);
    this.workGroup = workGroup;
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getMilestone()
   */
  @Override
  public String getMilestone()
  {
    return "*** Preparing workbaskets ***";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getActivityName()
   */
  @Override
  public String getActivityName()
  {
    return "pxPrepareWorkbaskets";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#prepare()
   */
  @Override
  public void prepare()
  {
    final String org = defaults.getOrganizationName();
    final String div = defaults.getDivisionName();
    final String unit = defaults.getUnitName();
    final String rs = defaults.getOrgRsName();
    
    // The default workbasket is named default@ plus the organization, so organization Acme gives
    // default@Acme labelled "Default team for Acme".
    transaction.getFactory().getWorkbasket("default@" + org, org, div, unit, workGroup, "Default team for " + org, rs)
        .prepareObject();
    
    final Queue agsToCreate = transaction.getQueues().getAccessgroups();
    // Queue positions are 1-based, so i runs from 1 to size inclusive. An empty access group queue
    // adds no further workbaskets.
    for (int i = 1; i <= agsToCreate.size(); i++)
    {
      // Each workbasket takes its access group's name verbatim.
      final String wbName = agsToCreate.get(i).getString("pyAccessGroup");
      final String whatComesAfter = utils.whatComesAfterLast(wbName, ':');
      // When whatComesAfterLast yields an empty string, the full access group name becomes the
      // label.
      final String wbLabel = "".equals(whatComesAfter) ? wbName : whatComesAfter;
      transaction.getFactory().getWorkbasket(wbName, org, div, unit, workGroup, wbLabel, rs).prepareObject();
    }
  }

}
