/*
 * Passes requests to set up the parts of a new application (rulesets, classes, applications,
 * access groups and roles, organization, users, work baskets and groups, case types and data
 * links) through to a factory. Every public method follows the same path: it calls
 * utils.acquireNewTransaction() again, takes that result's factory, asks the factory for one
 * object built from its own arguments, and calls prepareObject on it. Apart from the injected
 * utils, the class holds no state, so nothing one call does is kept here for the next.
 * prepareAccessGroup is the only method that reshapes its arguments before passing them on.
 */
package com.lanritec.platform.newappapi.internal.prepare;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.newapplication.IPrepareApplicationManager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.internal.NewApplicationUtils;

import javax.inject.Inject;

/**
 * Implements IPrepareApplicationManager as a thin pass-through, so the real preparation logic sits
 * in the objects the factory returns.
 */
public class PrepareApplicationManager implements IPrepareApplicationManager
{

  /**
   * Registers a version marker with ModuleVersion when the class loads and keeps the returned
   * value in a constant.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The only collaborator: the source of the transaction and factory in every method, and of the
   * list merging in prepareAccessGroup.
   */
  private final NewApplicationUtils utils;

  /**
   * Constructor injection supplies utils; it is stored as given, with no null check.
   */
  @Inject
  public PrepareApplicationManager(final NewApplicationUtils utils)
  {
    this.utils = utils;
  }

  /**
   * Prepares the application objects
   *
   * @param workGroupManager
   * @param testOpsPw
   * @param adminUserId
   * @param adminUserName
   * @param adminUserEmail
   */
  @Override
  public void prepareApplicationObjects(final String workGroupManager, final String testOpsPw, final String adminUserId, final String adminUserName, final String adminUserEmail)
  {
    // The admin user details and the test password go to the factory unchanged; this class neither
    // checks nor keeps them.
    utils.acquireNewTransaction().getFactory()
      .getPrepareApplicationObjects(workGroupManager, testOpsPw, adminUserId, adminUserName, adminUserEmail)
        .prepareObject();
  }

  /**
   * Sets the basic defaults
   *
   * @param params
   */
  @Override
  public void setBasicDefaults(final ParameterPage params)
  {
    // The parameter page goes to the factory as given; this method does not read it.
    utils.acquireNewTransaction().getFactory().getBasicDefaults(params).prepareObject();
  }

  /**
   * Prepares all the ruleset objects
   */
  @Override
  public void prepareRulesets()
  {
    // Preparing every ruleset is a single prepareObject call on one factory object, not a loop
    // here.
    utils.acquireNewTransaction().getFactory().getRulesets().prepareObject();
  }
  /**
   * Prepares a single ruleset
   */
  @Override
  public void prepareRuleset(String rsName, String rsType, boolean skipPreReqs)
  {
    // skipPreReqs is passed on unchanged; any decision about prerequisite rulesets happens inside
    // the factory's object.
    utils.acquireNewTransaction().getFactory().getRuleset(rsName, rsType, skipPreReqs).prepareObject();
  }

  /**
   * Prepares all the classes
   */
  @Override
  public void prepareClasses()
  {
    // Like prepareRulesets, the whole class set is handled by one factory object.
    utils.acquireNewTransaction().getFactory().getClasses().prepareObject();
  }

  /**
   * Prepares a class
   */
  @Override
  public void prepareClass(String name, String label, String rs, String type, String dirParent, String cgIndic, String cgName, boolean alwaysPrepareDaDbTable)
  {
    // All eight arguments go through in their declared order, including the alwaysPrepareDaDbTable
    // flag.
    utils.acquireNewTransaction().getFactory().getClass(name, label, rs, type, dirParent, cgIndic, cgName, alwaysPrepareDaDbTable).prepareObject();
  }

  /**
   * Prepares all the applications
   */
  @Override
  public void prepareApplications()
  {
    // One factory object covers all applications.
    utils.acquireNewTransaction().getFactory().getApplications().prepareObject();
  }

  /**
   * Prepares a single application
   */
  @Override
  @Deprecated
  public void prepareApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer, boolean addUIKit)
  {
    // This deprecated ten-argument form passes addUIKit to the ten-argument getApplication, so
    // callers of either overload reach different factory methods.
    utils.acquireNewTransaction().getFactory().getApplication(appName, appVersion, appLabel, appDesc, appSkin, builtOnApp, builtOnAppVersion, projectMethodology, isFwLayer, addUIKit).prepareObject();
  }

  public void prepareApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer)
  {
    utils.acquireNewTransaction().getFactory().getApplication(appName, appVersion, appLabel, appDesc, appSkin, builtOnApp, builtOnAppVersion, projectMethodology, isFwLayer).prepareObject();
  }

  /**
   * Prepares a single product
   */
  @Override
  public void prepareProduct(String name, String version, String label, String rs, String rsv)
  {
    // rs and rsv are passed to the factory as separate values, with no checks here.
    utils.acquireNewTransaction().getFactory().getProduct(name, version, label, rs, rsv).prepareObject();
  }

  /**
   * Prepares a single skin
   */
  @Override
  public void prepareSkin(String name, String rs, String rsv, String inheritsFrom)
  {
    // inheritsFrom goes to the factory unchanged.
    utils.acquireNewTransaction().getFactory().getSkin(name, rs, rsv, inheritsFrom).prepareObject();
  }

  /**
   * Prepares a single Data-Admin-DB-Table
   */
  @Override
  public void prepareDataAdminDBTable(String baseDerivesFrom, String className, String label, String description, String rs)
  {
    // Builds the Data-Admin-DB-Table object from the base class, class name, label, description
    // and rs.
    utils.acquireNewTransaction().getFactory().getDatabaseTable(baseDerivesFrom, className, label, description, rs).prepareObject();
  }

  /**
   * Prepares a single Data-Admin-DB-ClassGroup
   */
  @Override
  public void prepareDataAdminDBClassGroup(String classGroupName, String className, String directedParent, String label, String description, String rs)
  {
    // The class group name comes first, before the class name and directed parent.
    utils.acquireNewTransaction().getFactory().getClassGroup(classGroupName, className, directedParent, label, description, rs).prepareObject();
  }

  /**
   * Prepares all basic security constructs
   */
  @Override
  public void prepareSecurityComponents(String builtOnAppName, String builtOnAppVersion)
  {
    // Only the built-on application's name and version shape the security objects here.
    utils.acquireNewTransaction().getFactory().getSecurityComponents(builtOnAppName, builtOnAppVersion).prepareObject();
  }

  /**
   * Prepares all basic default roles and access groups
   */
  @Override
  public void prepareDefaultAccessGroupsAndRoles()
  {
    // Takes no arguments; any choice of which groups and roles are created belongs to the factory
    // object.
    utils.acquireNewTransaction().getFactory().getDefaultAccessGroupsAndRoles().prepareObject();
  }

  /**
   * Prepares the default access groups
   */
  @Override
  public void prepareDefaultAccessGroups(String adminRole, String additionalAdminRoles)
  {
    // adminRole and additionalAdminRoles go through as two separate strings, with no merging here.
    utils.acquireNewTransaction().getFactory().getDefaultAccessGroups(adminRole, additionalAdminRoles).prepareObject();
  }

  /**
   * Prepares the default access roles
   */
  @Override
  public void prepareDefaultAccessRoles(String adminCloneFrom)
  {
    // adminCloneFrom names the role the factory's object is given as the clone source for the
    // admin role.
    utils.acquireNewTransaction().getFactory().getDefaultAccessRoles(adminCloneFrom).prepareObject();
  }

  /**
   * Prepares cloned access groups
   */
  @Override
  public void prepareClonedAccessGroups(String accessGroupContainer, String appName, String appVersion, String rs)
  {
    // The container argument is passed whole, so cloning the groups it holds is done by one
    // factory object.
    utils.acquireNewTransaction().getFactory().getClonedAccessGroups(accessGroupContainer, appName, appVersion, rs).prepareObject();
  }

  /**
   * Prepares an AccessGroup clone from the passed in AccessGroup
   */
  @Override
  public void prepareClonedAccessGroup(String agToClone, String appName, String appVersion, String rs)
  {
    // Single-group form of prepareClonedAccessGroups, with the same app name, version and ruleset
    // arguments.
    utils.acquireNewTransaction().getFactory().getClonedAccessGroup(agToClone, appName, appVersion, rs).prepareObject();
  }

  /**
   * Prepares a single AccessGroup
   */
  @Override
  public void prepareAccessGroup(String appName, String appVersion, String suffix, String type, String label, String primPortal, String secondaryPortal, String portalsList, String primRole, String secondaryRole, String tertiaryRole, String rolesList, String rs, String workPool, boolean manageableInAppStudio)
  {
    // Merges the caller's portalsList with the primary and secondary portal, in that order, into
    // one comma-delimited string, so the factory gets one portals value and not three.
    String newPortalsList = utils.convertToCommaDelimitedList(portalsList, new String[]
    {
      primPortal, secondaryPortal
    });
    // Merges the roles the same way, with primary, secondary and tertiary in that order; this must
    // run before getAccessGroup, which accepts only the merged forms.
    String newRolesList = utils.convertToCommaDelimitedList(rolesList, new String[]
    {
      primRole, secondaryRole, tertiaryRole
    });
    // The separate portal and role arguments never reach the factory; it sees only newPortalsList
    // and newRolesList plus the remaining fields.
    utils.acquireNewTransaction().getFactory().getAccessGroup(appName, appVersion, suffix, type, label, newPortalsList, newRolesList, rs, workPool, manageableInAppStudio).prepareObject();
  }

  /**
   * Prepares a role
   */
  @Override
  public void prepareAccessRole(String name, String label, String description, String rs, String rsv, String cloneFrom, String dependentOn)
  {
    // cloneFrom and dependentOn are passed as given; this method does not resolve either one.
    utils.acquireNewTransaction().getFactory().getAccessRole(name, label, description, rs, rsv, cloneFrom, dependentOn).prepareObject();
  }

  /**
   * Prepares default organizational components
   */
  @Override
  public void prepareOrgComponents(String defaultAccessGroup)
  {
    // The default access group is the only input to the organizational objects made here.
    utils.acquireNewTransaction().getFactory().getOrgComponents(defaultAccessGroup).prepareObject();
  }

  /**
   * Prepares a single organization
   */
  @Override
  public void prepareOrganization(String name, String label, String rs, String accessGroup, String tlc)
  {
    // tlc goes through unchanged as the last argument.
    utils.acquireNewTransaction().getFactory().getOrganization(name, label, rs, accessGroup, tlc).prepareObject();
  }

  /**
   * Prepares a single division
   */
  @Override
  public void prepareDivision(String orgName, String divName, String label, String rs)
  {
    // A division is identified by its organization name plus its own name.
    utils.acquireNewTransaction().getFactory().getDivision(orgName, divName, label, rs).prepareObject();
  }

  /**
   * Prepares a single unit
   */
  @Override
  public void prepareUnit(String orgName, String divName, String unitName, String label, String rs)
  {
    // A unit needs the organization and division names to place it.
    utils.acquireNewTransaction().getFactory().getUnit(orgName, divName, unitName, label, rs).prepareObject();
  }

  /**
   * Prepares a list of users
   */
  @Override
  public void prepareUsers(String org, String div, String unit, String pw, String workGroup, String adminUserId, String adminUserName, String adminUserEmail)
  {
    // Bundles the org structure, password, work group and admin user into one factory request for
    // the whole user list.
    utils.acquireNewTransaction().getFactory().getUsers(org, div, unit, pw, workGroup, adminUserId, adminUserName, adminUserEmail).prepareObject();
  }

  /**
   * Prepares a user
   */
  @Override
  public void prepareUser(String id, String name, String email, String pw, String type, String firstAG, String secondAG, String org, String div, String unit, String workGroup, String rs)
  {
    // firstAG and secondAG are passed as two separate values, unlike prepareAccessGroup, which
    // merges its lists before passing them on.
    utils.acquireNewTransaction().getFactory().getUser(id, name, email, pw, type, firstAG, secondAG, org, div, unit, workGroup, rs).prepareObject();
  }

  /**
   * Prepares the workbaskets
   */
  @Override
  public void prepareWorkbaskets(String workGroup)
  {
    // Only the work group name is passed; the factory object is built from that one value.
    utils.acquireNewTransaction().getFactory().getWorkbaskets(workGroup).prepareObject();
  }

  /**
   * Prepares a workbasket
   */
  @Override
  public void prepareWorkbasket(String name, String org, String div, String unit, String workGroup, String label, String rs)
  {
    // Org, division and unit are passed alongside the work group to place the work basket.
    utils.acquireNewTransaction().getFactory().getWorkbasket(name, org, div, unit, workGroup, label, rs).prepareObject();
  }

  /**
   * Prepares a workgroup
   */
  @Override
  public void prepareWorkgroup(String name, String label, String manager, String workbasket, String rs)
  {
    // manager and workbasket go to the factory as plain strings.
    utils.acquireNewTransaction().getFactory().getWorkgroup(name, label, manager, workbasket, rs).prepareObject();
  }

  /**
   * Prepares cases and data
   */
  @Override
  public void prepareCasesAndData(String implAppName, String implAppVersion, String fwAppName, String fwAppVersion)
  {
    // Gives both the implementation application and the framework application, each as a name and
    // version pair.
    utils.acquireNewTransaction().getFactory().getCasesAndData(implAppName, implAppVersion, fwAppName, fwAppVersion).prepareObject();
  }

  /**
   * Prepares the case types
   */
  @Override
  public void prepareCaseTypes(ClipboardPage containingPage, ClipboardPage appPage, String workpool, String rs, boolean updateRsPrereqs, String builtOnApp, String builtOnVersion)
  {
    // Both clipboard pages go to the factory as they are; this method does not read them.
    utils.acquireNewTransaction().getFactory().getCaseTypes(containingPage, appPage, workpool, rs, updateRsPrereqs, builtOnApp, builtOnVersion).prepareObject();
  }

  /**
   * Prepares a single case type
   */
  @Override
  public void prepareCaseType(ClipboardPage appPage, String cloneFromClass, String desiredClass, String desiredClassGroup, String label, String description, String workTypeName, String workPrefix, String workIcon, boolean showInNewWork, String rs, String workPool)
  {
    // The new case type is described by cloneFromClass and desiredClass, plus its display and
    // work-pool settings.
    utils.acquireNewTransaction().getFactory().getCaseType(appPage, cloneFromClass, desiredClass, desiredClassGroup, label, description, workTypeName, workPrefix, workIcon, showInNewWork, rs, workPool).prepareObject();
  }

  /**
   * Links data types to the given application
   */
  @Override
  public void linkDataTypes(ClipboardPage dataTypesToLink, String appNameToLinkTo, String appVersionToLinkTo, String rs)
  {
    // The page of data types goes through whole, so all of them are linked by one factory object.
    utils.acquireNewTransaction().getFactory().getDataTypes(dataTypesToLink, appNameToLinkTo, appVersionToLinkTo, rs).prepareObject();
  }
}
