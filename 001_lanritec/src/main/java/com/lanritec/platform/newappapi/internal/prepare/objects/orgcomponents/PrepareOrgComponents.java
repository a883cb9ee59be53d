/*
 * Prepares the organization hierarchy for a new application: one organization, one division under
 * it and one unit under that, all named from the transaction defaults. prepare asks the
 * transaction factory for each object in turn and calls prepareObject on it, so each level runs
 * its own validation and existence check. The ruleset passes down the hierarchy. A level whose
 * layer is not being built inherits its parent's ruleset.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareOrgComponents extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Handed only to the organization object. The division and unit do not receive an access group.
   */
  private final String orgDefaultAccessGroup;

  public PrepareOrgComponents(final INewApplicationTransaction transaction, final String orgDefaultAccessGroup)
  {
    super(transaction);
    this.orgDefaultAccessGroup = orgDefaultAccessGroup;
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getMilestone()
   */
  @Override
  public String getMilestone()
  {
    return "*** Preparing organization components ***";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getActivityName()
   */
  @Override
  public String getActivityName()
  {
    return "pxPrepareOrgComponents";
  }

  /* (non-Javadoc)
   * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#prepare()
   */
  @Override
  public void prepare()
  {
    final String orgName = defaults.getOrganizationName();
    final String divName = defaults.getDivisionName();
    
    final String orgRs = defaults.getOrgRsName();

    // The organization is prepared first, with its label and root class taken from the defaults.
    transaction.getFactory().getOrganization(orgName,
                                             defaults.getOrganizationLabel(),
                                             orgRs,
                                             orgDefaultAccessGroup,
                                             defaults.getOrgRootClass()).prepareObject();
    
    //if no division layer then use the RS for the rest of structure
    final String divRs = defaults.isBuildingDivisionLayer() ? defaults.getDivRsName() : orgRs;

    // The division and unit are always requested with the default names, even when their layers
    // are not built. Only the ruleset they receive changes.
    transaction.getFactory().getDivision(orgName,
                                         divName,
                                         defaults.getDivisionLabel(),
                                         divRs).prepareObject();

    //if no unit layer then use the RS for the rest of structure
    final String unitRs = defaults.isBuildingUnitLayer() ? defaults.getUnitRsName() : divRs;
    // Example: with neither a division nor a unit layer, divRs and unitRs both equal orgRs, so all
    // three records share one ruleset. With only a unit layer, the division gets orgRs and the
    // unit gets getUnitRsName().
    transaction.getFactory().getUnit(orgName,
                                     divName,
                                     defaults.getUnitName(),
                                     defaults.getUnitLabel(),
                                     unitRs).prepareObject();
  }
}
