/*
 * Implements the new-application preparation API by handing each operation to a prepare object
 * built by a factory. Each public method calls acquireNewTransaction on the injected utilities,
 * gets that transaction's factory, asks it for the matching prepare object with the caller's
 * arguments, and calls prepareObject on the result. The class keeps no state besides the
 * utilities, so nothing from one call carries into the next here, and any order between
 * preparation steps is left to callers and the prepare objects. Only prepareAccessGroup changes
 * its arguments before passing them on.
 */
package com.lanritec.platform.newappapi.internal.prepare;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.newapplication.IPrepareApplicationManager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.internal.NewApplicationUtils;

import jakarta.inject.Inject;

/**
 * @hidden
 * Implementation class for the IPrepareApplicationManager API
 * 
 *
 */
public class PrepareApplicationManager implements IPrepareApplicationManager
{
  /**
   * Registered with ModuleVersion once, when the class is initialized, because it is a static
   * initializer; the result is held in a constant.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * The only instance state; final and supplied by the injection constructor, so every method
   * reaches transactions through this one object.
   */
  private final NewApplicationUtils utils;

  /**
   * Injection constructor
   */
  @Inject
  public PrepareApplicationManager(final NewApplicationUtils utils)
  {
    // No null check here: a null utils would surface as a NullPointerException on the first
    // prepare call, not at construction.
    this.utils = utils;
  }

  @Override
  public void prepareApplicationObjects(String workGroupManager, String testOpsPw, String adminUserId, String adminUserName, String adminUserEmail)
  {
    // The work group manager, test-ops password and admin user details pass to the factory
    // unchanged; prepareObject runs on the result at once, and any exception it throws propagates
    // to the caller.
    this.utils.acquireNewTransaction().getFactory().getPrepareApplicationObjects(workGroupManager, testOpsPw, adminUserId, adminUserName, adminUserEmail).
      prepareObject();
  }

  @Override
  public void setBasicDefaults(ParameterPage params)
  {
    // The caller's parameter page is handed over as is; which defaults get set from it is decided
    // by the factory's object, not here.
    this.utils.acquireNewTransaction().getFactory().getBasicDefaults(params).prepareObject();
  }

  @Override
  public void prepareRulesets()
  {
    this.utils.acquireNewTransaction().getFactory().getRulesets().prepareObject();
  }

  @Override
  public void prepareRuleset(String rsName, String rsType, boolean skipPreReqs)
  {
    // skipPreReqs is forwarded untouched; this method does not interpret it.
    this.utils.acquireNewTransaction().getFactory().getRuleset(rsName, rsType, skipPreReqs).prepareObject();
  }

  @Override
  public void prepareClasses()
  {
    this.utils.acquireNewTransaction().getFactory().getClasses().prepareObject();
  }

  @Override
  public void prepareClass(String name, String label, String rs, String type, String dirParent, String cgIndic, String cgName,
    boolean alwaysPrepareDaDbTable)
  {
    // All eight arguments, including the alwaysPrepareDaDbTable flag, pass straight through in the
    // order of the parameter list.
    this.utils.acquireNewTransaction().getFactory().getClass(name, label, rs, type, dirParent, cgIndic, cgName, alwaysPrepareDaDbTable).
      prepareObject();
  }

  @Override
  public void prepareApplications()
  {
    this.utils.acquireNewTransaction().getFactory().getApplications().prepareObject();
  }

  @Override
  @Deprecated
  public void prepareApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin,
    String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer, boolean addUIKit)
  {
    // Deprecated overload: the same as the nine-argument version except that addUIKit is also
    // forwarded to the factory's getApplication.
    this.utils.acquireNewTransaction().getFactory().getApplication(appName, appVersion, appLabel, appDesc, appSkin,
      builtOnApp, builtOnAppVersion, projectMethodology, isFwLayer, addUIKit).prepareObject();
  }

  @Override
  public void prepareApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin,
    String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer)
  {
    // Calls the factory's getApplication overload that takes no addUIKit flag.
    this.utils.acquireNewTransaction().getFactory().getApplication(appName, appVersion, appLabel, appDesc, appSkin,
      builtOnApp, builtOnAppVersion, projectMethodology, isFwLayer).prepareObject();
  }

  @Override
  public void prepareProduct(String name, String version, String label, String rs, String rsv)
  {
    this.utils.acquireNewTransaction().getFactory().getProduct(name, version, label, rs, rsv).prepareObject();
  }

  @Override
  public void prepareSkin(String name, String rs, String rsv, String inheritsFrom)
  {
    this.utils.acquireNewTransaction().getFactory().getSkin(name, rs, rsv, inheritsFrom).prepareObject();
  }

  @Override
  public void prepareDataAdminDBTable(String baseDerivesFrom, String className, String label, String description, String rs)
  {
    // The factory method here is getDatabaseTable, whose name differs from this method's; the
    // arguments keep their order.
    this.utils.acquireNewTransaction().getFactory().getDatabaseTable(baseDerivesFrom, className, label, description, rs).prepareObject();
  }

  @Override
  public void prepareDataAdminDBClassGroup(String classGroupName, String className, String directedParent, String label,
    String description, String rs)
  {
    // getClassGroup receives the class group name first, then the class, directed parent, label,
    // description and ruleset.
    this.utils.acquireNewTransaction().getFactory().getClassGroup(classGroupName, className, directedParent, label, description, rs).prepareObject();
  }

  @Override
  public void prepareSecurityComponents(String builtOnAppName, String builtOnAppVersion)
  {
    this.utils.acquireNewTransaction().getFactory().getSecurityComponents(builtOnAppName, builtOnAppVersion).prepareObject();

  }

  @Override
  public void prepareDefaultAccessGroupsAndRoles()
  {
    this.utils.acquireNewTransaction().getFactory().getDefaultAccessGroupsAndRoles().prepareObject();

  }

  @Override
  public void prepareDefaultAccessGroups(String adminRole, String additionalAdminRoles)
  {
    // adminRole and additionalAdminRoles go through as two separate strings; unlike
    // prepareAccessGroup, no list merging happens here.
    this.utils.acquireNewTransaction().getFactory().getDefaultAccessGroups(adminRole, additionalAdminRoles).prepareObject();
  }

  @Override
  public void prepareDefaultAccessRoles(String adminCloneFrom)
  {
    this.utils.acquireNewTransaction().getFactory().getDefaultAccessRoles(adminCloneFrom).prepareObject();

  }

  @Override
  public void prepareClonedAccessGroups(String accessGroupContainer, String appName, String appVersion, String rs)
  {
    this.utils.acquireNewTransaction().getFactory().getClonedAccessGroups(accessGroupContainer, appName, appVersion, rs).prepareObject();
  }

  @Override
  public void prepareClonedAccessGroup(String agToClone, String appName, String appVersion, String rs)
  {
    // Works from the single access group named by agToClone, whereas prepareClonedAccessGroups
    // works from a container.
    this.utils.acquireNewTransaction().getFactory().getClonedAccessGroup(agToClone, appName, appVersion, rs).prepareObject();
  }

  @Override
  public void prepareAccessGroup(String appName, String appVersion, String suffix, String type, String label,
    String primPortal, String secondaryPortal, String portalsList,
    String primRole, String secondaryRole, String tertiaryRole, String rolesList,
    String rs, String workPool, boolean manageableInAppStudio)
  {
    // convert the specific-purpose params (pri, 2nd, 3rd) into one list of Portals and Access Roles
    final String newPortalsList = this.utils.convertToCommaDelimitedList(portalsList, new String[]
      {
        primPortal,
        secondaryPortal
      });
    // The roles list gets three specific slots where the portals list gets two; only these merged
    // strings, not the original portalsList and rolesList, reach the factory.
    final String newRolesList = this.utils.convertToCommaDelimitedList(rolesList, new String[]
      {
        primRole,
        secondaryRole,
        tertiaryRole
      });
    // Both lists are merged before the transaction is acquired, so a failure in
    // convertToCommaDelimitedList stops the call before any factory work.
    this.utils.acquireNewTransaction().getFactory().getAccessGroup(appName, appVersion, suffix, type, label, newPortalsList,
      newRolesList, rs, workPool, manageableInAppStudio).prepareObject();
  }

  @Override
  public void prepareAccessRole(String name, String label, String description, String rs, String rsv, String cloneFrom,
    String dependentOn)
  {
    this.utils.acquireNewTransaction().getFactory().getAccessRole(name, label, description, rs, rsv, cloneFrom, dependentOn).prepareObject();
  }

  @Override
  public void preparePersonas()
  {
    this.utils.acquireNewTransaction().getFactory().getPersonas().prepareObject();
  }

  @Override
  public void preparePersona(String personaName, String refAccessGroup, String defaultChannel, String label, String description,
    String rs, String rsv)
  {
    this.utils.acquireNewTransaction().getFactory().getPersona(personaName, refAccessGroup, defaultChannel, label, description, rs, rsv).
      prepareObject();
  }

  @Override
  public void prepareOrgComponents(String defaultAccessGroup)
  {
    this.utils.acquireNewTransaction().getFactory().getOrgComponents(defaultAccessGroup).prepareObject();
  }

  @Override
  public void prepareOrganization(String name, String label, String rs, String accessGroup, String tlc)
  {
    this.utils.acquireNewTransaction().getFactory().getOrganization(name, label, rs, accessGroup, tlc).prepareObject();
  }

  @Override
  public void prepareDivision(String orgName, String divName, String label, String rs)
  {
    this.utils.acquireNewTransaction().getFactory().getDivision(orgName, divName, label, rs).prepareObject();
  }

  @Override
  public void prepareUnit(String orgName, String divName, String unitName, String label, String rs)
  {
    this.utils.acquireNewTransaction().getFactory().getUnit(orgName, divName, unitName, label, rs).prepareObject();
  }

  @Override
  public void prepareUsers(String org, String div, String unit, String pw, String workGroup, String adminUserId, String adminUserName,
    String adminUserEmail)
  {
    // Admin user details are forwarded together with org, division, unit, password and work group.
    this.utils.acquireNewTransaction().getFactory().getUsers(org, div, unit, pw, workGroup, adminUserId, adminUserName, adminUserEmail).
      prepareObject();
  }

  @Override
  public void prepareUser(String id, String name, String email, String pw, String type, String firstAG, String secondAG,
    String org, String div, String unit, String workGroup, String rs)
  {
    // Twelve values, including the two access groups firstAG and secondAG, pass through in order;
    // nothing here checks that they exist.
    this.utils.acquireNewTransaction().getFactory().getUser(id, name, email, pw, type, firstAG, secondAG, org, div, unit, workGroup, rs).
      prepareObject();
  }

  @Override
  public void prepareWorkbaskets(String workGroup)
  {
    this.utils.acquireNewTransaction().getFactory().getWorkbaskets(workGroup).prepareObject();
  }

  @Override
  public void prepareWorkbasket(String name, String org, String div, String unit, String workGroup, String label, String rs)
  {
    this.utils.acquireNewTransaction().getFactory().getWorkbasket(name, org, div, unit, workGroup, label, rs).prepareObject();
  }

  @Override
  public void prepareWorkgroup(String name, String label, String manager, String workbasket, String rs)
  {
    this.utils.acquireNewTransaction().getFactory().getWorkgroup(name, label, manager, workbasket, rs).prepareObject();
  }

  @Override
  public void prepareCasesAndData(String implAppName, String implAppVersion, String fwAppName, String fwAppVersion)
  {
    this.utils.acquireNewTransaction().getFactory().getCasesAndData(implAppName, implAppVersion, fwAppName, fwAppVersion).prepareObject();
  }

  @Override
  public void prepareCaseTypes(ClipboardPage containingPage, ClipboardPage appPage, String workpool, String rs,
    boolean updateRsPrereqs, String builtOnApp, String builtOnVersion)
  {
    // Both clipboard pages are passed by reference; this method neither reads nor changes them.
    this.utils.acquireNewTransaction().getFactory().getCaseTypes(containingPage, appPage, workpool, rs, updateRsPrereqs, builtOnApp,
      builtOnVersion).prepareObject();
  }

  @Override
  public void prepareCaseType(ClipboardPage appPage, String cloneFromClass, String desiredClass, String desiredClassGroup,
    String label, String description, String workTypeName, String workPrefix, String workIcon, boolean showInNewWork, String rs,
    String workPool)
  {
    this.utils.acquireNewTransaction().getFactory().getCaseType(appPage, cloneFromClass, desiredClass, desiredClassGroup, label, description,
      workTypeName, workPrefix, workIcon, showInNewWork, rs, workPool).prepareObject();
  }

  @Override
  public void linkDataTypes(ClipboardPage dataTypesToLink, String appNameToLinkTo, String appVersionToLinkTo, String rs)
  {
    // Maps to the factory's getDataTypes; the page of data types to link goes through unchanged
    // with the target application name, version and ruleset.
    this.utils.acquireNewTransaction().getFactory().getDataTypes(dataTypesToLink, appNameToLinkTo, appVersionToLinkTo, rs).prepareObject();
  }

  @Override
  public void prepareDefaultPortals()
  {
	  // Takes no arguments, so the factory's object alone decides which portals are prepared.
	  this.utils.acquireNewTransaction().getFactory().getDefaultPortals().prepareObject();	  
  }

}
