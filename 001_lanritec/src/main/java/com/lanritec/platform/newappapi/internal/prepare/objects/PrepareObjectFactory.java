/*
 * Builds the preparation steps used when creating a new application. Each public method constructs
 * one IPrepareObject, such as class structure settings, rulesets, classes, case types, org units,
 * users, access groups, roles, personas, channels or portals, and returns it at once. The only
 * state is the transaction supplied at construction. It is passed as the first constructor
 * argument to every object built here. The factory keeps no cache and does not validate, order or
 * run the objects: each call returns a fresh instance, and callers decide when to use it and in
 * what sequence.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.addtlassets.PrepareFrameworkAssets;
import com.lanritec.platform.newappapi.internal.prepare.objects.addtlassets.PrepareSampleAssets;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.PrepareApplication;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.PrepareApplication_v2;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.PrepareApplications;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.PrepareChannel;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.PrepareProduct;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.PrepareSkin;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets.PrepareDivRulesets;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets.PrepareFrameworkRulesets;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets.PrepareImplementationRulesets;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets.PrepareOrgRulesets;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets.PrepareRuleset;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets.PrepareRulesetVersion;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets.PrepareRulesets;
import com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents.rulesets.PrepareUnitRulesets;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.PrepareClassGroup;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.PrepareDatabaseTable;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata.LinkDataObject;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata.LinkDataType;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata.LinkDataTypes;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata.PrepareCaseType;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata.PrepareCaseTypes;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata.PrepareCasesAndData;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata.PrepareDataObject;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata.PrepareDataObjects;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata.PrepareMetadataForClass;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata.PreparePrimaryFieldsView;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes.PrepareClass;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes.PrepareClasses;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes.PrepareDivisionClasses;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes.PrepareFrameworkClasses;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes.PrepareImplementationClasses;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes.PrepareOrgClasses;
import com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes.PrepareUnitClasses;
import com.lanritec.platform.newappapi.internal.prepare.objects.defaults.SetBasicDefaults;
import com.lanritec.platform.newappapi.internal.prepare.objects.defaults.SetRulesetNames;
import com.lanritec.platform.newappapi.internal.prepare.objects.defaults.SetupGenerator;
import com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure.SetClassStructure;
import com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure.SetDivClassStructure;
import com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure.SetFrameworkClassStructure;
import com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure.SetImplementationClassStructure;
import com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure.SetOrgClassStructure;
import com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure.SetUnitClassStructure;
import com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents.PrepareDivision;
import com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents.PrepareOrgComponents;
import com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents.PrepareOrganization;
import com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents.PrepareUnit;
import com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents.PrepareUser;
import com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents.PrepareUsers;
import com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents.PrepareWorkbasket;
import com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents.PrepareWorkbaskets;
import com.lanritec.platform.newappapi.internal.prepare.objects.orgcomponents.PrepareWorkgroup;
import com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.PrepareAccessGroup;
import com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.PrepareClonedAccessGroup;
import com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.PrepareClonedAccessGroupsAndRoles;
import com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.PrepareDefaultAccessGroups;
import com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.PrepareDefaultAccessGroupsAndRoles;
import com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.PrepareSecurityComponents;
import com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.roles.PrepareAccessRole;
import com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.roles.PrepareAccessRoleObject;
import com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.roles.PrepareAccessRoleObjects;
import com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents.roles.PrepareDefaultAccessRoles;
import com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.PrepareRoutingTable;
import com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.personas.PrepareClonedPersona;
import com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.personas.PrepareClonedPersonas;
import com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.personas.PrepareDefaultPersonas;
import com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.personas.PreparePersona;
import com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.personas.PreparePersonas;
import com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.portals.PrepareDefaultPortals;
import com.lanritec.platform.newappapi.prepare.objects.IPrepareObject;

/**
 * Object factory that creates the IPrepareObject instances used while building a new application.
 * Every created object shares this factory's transaction.
 *
 */
public class PrepareObjectFactory
{
  // A version identifier for tracking changes to this class.
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Set once in the constructor and never reassigned or read for any other purpose. Each object
   * made by one factory gets this same reference, so anything one of them records on the
   * transaction can be seen by the others. To use a different transaction, create a different
   * factory.
   */
  private final INewApplicationTransaction transaction;

  /**
   * Creates a new PrepareObjectFactory type object that returns objects based off the specified data.
   *
   * @param transaction the new-application transaction handed to every created object.
   */
  public PrepareObjectFactory(INewApplicationTransaction transaction)
  {
    // The reference is stored without a null check. A null transaction is not rejected here; it is
    // handed on to every object built later.
    this.transaction = transaction;
  }

  /**
   * Returns a new IPrepareObject object based upon the passed in data.
   *
   * @return - IPrepareObject object.
   */
  public IPrepareObject getBasicDefaults(String appName, String appLabel, String appDesc, String orgName, String orgLabel, String divName, String divLabel, String unitName, String unitLabel, String builtOnApp, String builtOnAppVersion)
  {
    // All eleven arguments are Strings passed on in the same order. Swapping two of them at the
    // call site still compiles and silently mislabels data, for example orgLabel in the orgName
    // slot. The ParameterPage overload below avoids that by reading each value by key.
    return new SetBasicDefaults(this.transaction, appName, appLabel, appDesc, orgName, orgLabel, divName, divLabel, unitName,
      unitLabel, builtOnApp, builtOnAppVersion);
  }

  /**
   * Returns a new IPrepareObject object based upon the passed in parameterpage.
   *
   * @return - IPrepareObject object.
   */
  public IPrepareObject getBasicDefaults(ParameterPage params)
  {
    // Reads eleven keys and passes them in the same positions as the String overload. Each key
    // matches its parameter name except appDesc, which comes from "Description". So a page holding
    // AppName=X and Description=Y yields appName X and appDesc Y. A null params throws
    // NullPointerException on the first getString call.
    return new SetBasicDefaults(this.transaction, params.getString("AppName"), params.getString("AppLabel"), params.getString("Description"), params.getString("OrgName"), params.getString("OrgLabel"), params.getString("DivName"), params.getString("DivLabel"), params.getString("UnitName"), params.getString("UnitLabel"), params.getString("BuiltOnApp"), params.getString("BuiltOnAppVersion"));
  }

  public IPrepareObject getClassStructure()
  {
    // Takes no arguments, so the built object has only the shared transaction to draw its data
    // from.
    return new SetClassStructure(this.transaction);
  }

  public IPrepareObject getOrgClassStructure(String orgLayer)
  {
    // Only the org layer name is passed on; the created object receives nothing else besides the
    // transaction.
    return new SetOrgClassStructure(this.transaction, orgLayer);
  }

  public IPrepareObject getImplementationClassStructure(String appLayer, String classGroup)
  {
    // Takes appLayer then classGroup, the same order as getFrameworkClassStructure, so the two
    // calls can share argument lists.
    return new SetImplementationClassStructure(this.transaction, appLayer, classGroup);
  }

  public IPrepareObject getDivClassStructure()
  {
    // Like the unit variant below, no arguments beyond the transaction are passed.
    return new SetDivClassStructure(this.transaction);
  }

  public IPrepareObject getUnitClassStructure()
  {
    return new SetUnitClassStructure(this.transaction);
  }

  public IPrepareObject getFrameworkClassStructure(String appLayer, String classGroup)
  {
    // Same two Strings in the same order as getImplementationClassStructure, but it builds the
    // framework class structure object instead.
    return new SetFrameworkClassStructure(this.transaction, appLayer, classGroup);
  }

  public IPrepareObject getRulesetNames(String appName, String orgName, String divName, String unitName)
  {
    // Takes the four layer names only, with no ruleset version argument.
    return new SetRulesetNames(this.transaction, appName, orgName, divName, unitName);
  }

  public IPrepareObject getSetupGenerator(ParameterPage params)
  {
    // Passes the whole ParameterPage on unchanged, unlike the ParameterPage overload of
    // getBasicDefaults, which pulls out named values first.
    return new SetupGenerator(this.transaction, params);
  }

  public IPrepareObject getPrepareApplicationObjects(String workGroupManager, String testOpsPw, String adminUserId, String adminUserName, String adminUserEmail)
  {
    // PrepareApplicationObjects has no import, so by Java rules it resolves to this same package.
    // The five Strings are passed in the order received.
    return new PrepareApplicationObjects(this.transaction, workGroupManager, testOpsPw, adminUserId, adminUserName, adminUserEmail);
  }

  public IPrepareObject getRuleset(String rsName, String rsType, boolean skipPreReqs)
  {
    // skipPreReqs is passed on as given; this factory attaches no meaning to it.
    return new PrepareRuleset(this.transaction, rsName, rsType, skipPreReqs);
  }

  public IPrepareObject getRulesetVersion(String rsName, String rsVersion, String label, String description, String usage, boolean skipPreReqs, String type)
  {
    // The type String is the last argument even though it is the third value in meaning order.
    // Callers must keep rsName, rsVersion, label, description, usage, skipPreReqs, type in exactly
    // this order.
    return new PrepareRulesetVersion(this.transaction, rsName, rsVersion, label, description, usage, skipPreReqs, type);
  }

  public IPrepareObject getRulesets()
  {
    // Takes no arguments; the object is built from the transaction alone, like the layer-specific
    // ruleset builders below.
    return new PrepareRulesets(this.transaction);
  }

  public IPrepareObject getFrameworkRulesets()
  {
    // Transaction-only constructor, like the other layer ruleset getters.
    return new PrepareFrameworkRulesets(this.transaction);
  }

  public IPrepareObject getImplementationRulesets()
  {
    // Transaction-only constructor, matching the framework variant above.
    return new PrepareImplementationRulesets(this.transaction);
  }

  public IPrepareObject getDivisionRulesets()
  {
    // The method name says Division, but the class built is PrepareDivRulesets.
    return new PrepareDivRulesets(this.transaction);
  }

  public IPrepareObject getUnitRulesets()
  {
    // Transaction-only constructor, like the division and org variants.
    return new PrepareUnitRulesets(this.transaction);
  }

  public IPrepareObject getOrgRulesets()
  {
    // Transaction-only constructor; org rulesets get no layer names from this factory.
    return new PrepareOrgRulesets(this.transaction);
  }

  public IPrepareObject getApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer)
  {
    // The nine-argument overload builds PrepareApplication_v2 and has no addUIKit flag. Adding a
    // tenth boolean selects the deprecated overload below and a different class, so the argument
    // count decides which implementation runs.
    return new PrepareApplication_v2(this.transaction, appName, appVersion, appLabel, appDesc, appSkin, builtOnApp, builtOnAppVersion, projectMethodology, isFwLayer);
  }

  /** @deprecated */
  @Deprecated
  public IPrepareObject getApplication(String appName, String appVersion, String appLabel, String appDesc, String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer, boolean addUIKit)
  {
    // Builds PrepareApplication, not the _v2 class, and passes addUIKit through. The other nine
    // arguments keep the same order as the non-deprecated overload.
    return new PrepareApplication(this.transaction, appName, appVersion, appLabel, appDesc, appSkin, builtOnApp, builtOnAppVersion, projectMethodology, isFwLayer, addUIKit);
  }

  public IPrepareObject getApplications()
  {
    // Transaction-only constructor; no application names are supplied here.
    return new PrepareApplications(this.transaction);
  }

  public IPrepareObject getProduct(String name, String prodVersion, String label, String rs, String rsv)
  {
    // rs and rsv are passed after label, in the same order as getSkin.
    return new PrepareProduct(this.transaction, name, prodVersion, label, rs, rsv);
  }

  public IPrepareObject getSkin(String name, String rs, String rsv, String inheritsFrom)
  {
    // inheritsFrom is passed last; the other Strings follow the name, rs, rsv pattern of
    // getProduct.
    return new PrepareSkin(this.transaction, name, rs, rsv, inheritsFrom);
  }

  public IPrepareObject getClass(String name, String label, String rs, String dirParent)
  {
    // These overloads take String parameters, so they overload rather than override
    // Object.getClass(). The four-argument form passes no type, class-group or table flag; the
    // PrepareClass constructor it matches decides what to use for those.
    return new PrepareClass(this.transaction, name, label, rs, dirParent);
  }

  public IPrepareObject getClass(String name, String label, String rs, String type, String dirParent, String cgIndic, String cgName, boolean alwaysPrepareDaDbTable)
  {
    // In the eight-argument form, type sits between rs and dirParent, unlike the four-argument
    // form where dirParent directly follows rs. alwaysPrepareDaDbTable is passed through
    // unchanged.
    return new PrepareClass(this.transaction, name, label, rs, type, dirParent, cgIndic, cgName, alwaysPrepareDaDbTable);
  }

  public IPrepareObject getClasses()
  {
    // Transaction-only constructor, like the layer-specific class getters that follow.
    return new PrepareClasses(this.transaction);
  }

  public IPrepareObject getFrameworkClasses()
  {
    // Transaction-only constructor.
    return new PrepareFrameworkClasses(this.transaction);
  }

  public IPrepareObject getImplementationClasses()
  {
    // Transaction-only constructor.
    return new PrepareImplementationClasses(this.transaction);
  }

  public IPrepareObject getOrgClasses()
  {
    // Transaction-only constructor.
    return new PrepareOrgClasses(this.transaction);
  }

  public IPrepareObject getDivisionClasses()
  {
    // Transaction-only constructor.
    return new PrepareDivisionClasses(this.transaction);
  }

  public IPrepareObject getUnitClasses()
  {
    // Transaction-only constructor, the last of the layer-specific class getters.
    return new PrepareUnitClasses(this.transaction);
  }

  public IPrepareObject getClassGroup(String classGroupName, String className, String directedParent, String label, String description, String rs)
  {
    // classGroupName comes before className, and directedParent before label and description, with
    // rs last.
    return new PrepareClassGroup(this.transaction, classGroupName, className, directedParent, label, description, rs);
  }

  public IPrepareObject getDatabaseTable(String baseDerivesFrom, String className, String label, String description, String rs)
  {
    // baseDerivesFrom is the first argument and rs the last, matching the tail order of
    // getClassGroup.
    return new PrepareDatabaseTable(this.transaction, baseDerivesFrom, className, label, description, rs);
  }

  public IPrepareObject getCaseType(ClipboardPage appPage, String cloneFromClass, String desiredClass, String desiredClassGroup, String label, String description, String workTypeName, String workPrefix, String workIcon, boolean showInNewWork, String rs, String workPool)
  {
    // Twelve arguments in a fixed order, with appPage first after the transaction and workPool
    // last even though it is also a String. Boolean showInNewWork sits between workIcon and rs.
    return new PrepareCaseType(this.transaction, appPage, cloneFromClass, desiredClass, desiredClassGroup, label, description, workTypeName, workPrefix,
      workIcon, showInNewWork, rs, workPool);
  }

  public IPrepareObject getCaseTypes(ClipboardPage containingPage, ClipboardPage appPage, String workPool, String rs, boolean updateRsPrereqs, String builtOnApp, String builtOnVersion)
  {
    // Both ClipboardPage arguments come first, then workPool and rs, then the updateRsPrereqs flag
    // and the built-on name and version.
    return new PrepareCaseTypes(this.transaction, containingPage, appPage, workPool, rs, updateRsPrereqs, builtOnApp, builtOnVersion);
  }

  public IPrepareObject getMetadataForClassInstance(String originalClass, String desiredClass, String ruleset)
  {
    // Method name differs from the class built, PrepareMetadataForClass. The argument order is
    // original class, desired class, ruleset, the same as getPrimaryFieldsView.
    return new PrepareMetadataForClass(this.transaction, originalClass, desiredClass, ruleset);
  }

  public IPrepareObject getPrimaryFieldsView(String originalClass, String desiredClass, String ruleset)
  {
    // Same three-String signature and order as getMetadataForClassInstance, but a different class
    // is built.
    return new PreparePrimaryFieldsView(this.transaction, originalClass, desiredClass, ruleset);
  }

  public IPrepareObject getDataType(String key, String appName, String appVersion, String rs)
  {
    // Builds a LinkDataType from the key plus app name, version and ruleset. It shares the
    // trailing order with getDataTypes below.
    return new LinkDataType(this.transaction, key, appName, appVersion, rs);
  }

  public IPrepareObject getDataTypes(ClipboardPage dataTypesToLink, String appNameToLinkTo, String appVersionToLinkTo, String rs)
  {
    // The ClipboardPage holds the set passed to LinkDataTypes, followed by the app name, version
    // and ruleset strings in the same order as getDataType.
    return new LinkDataTypes(this.transaction, dataTypesToLink, appNameToLinkTo, appVersionToLinkTo, rs);
  }

  public IPrepareObject getDataObject(String classReference)
  {
    // One String classReference, the same input as getDataObjects, but a different class is built.
    return new PrepareDataObject(this.transaction, classReference);
  }

  public IPrepareObject getDataObjects(String classReference)
  {
    // Same single-argument shape as getDataObject.
    return new PrepareDataObjects(this.transaction, classReference);
  }

  public IPrepareObject getDataObjectLink(String purpose)
  {
    // Only the purpose String is passed; unlike the other data getters, no class reference is
    // given.
    return new LinkDataObject(this.transaction, purpose);
  }

  public IPrepareObject getCasesAndData(String implAppName, String implAppVersion, String fwAppName, String fwAppVersion)
  {
    // The implementation app name and version come before the framework app name and version.
    // Swapping the pairs would still compile.
    return new PrepareCasesAndData(this.transaction, implAppName, implAppVersion, fwAppName, fwAppVersion);
  }

  public IPrepareObject getUser(String id, String name, String email, String pw, String type, String firstAG, String secondAG, String org, String div, String unit, String workGroup, String rs)
  {
    // Twelve Strings in fixed order, from id through rs. firstAG and secondAG are adjacent and
    // easy to swap without a compile error.
    return new PrepareUser(this.transaction, id, name, email, pw, type, firstAG, secondAG, org, div, unit, workGroup, rs);
  }

  public IPrepareObject getUsers(String org, String div, String unit, String pw, String workGroup, String adminUserId, String adminUserName, String adminUserEmail)
  {
    // org, div and unit come first. The shared pw and workGroup follow, then the three admin user
    // fields in the same order as getPrepareApplicationObjects.
    return new PrepareUsers(this.transaction, org, div, unit, pw, workGroup, adminUserId, adminUserName, adminUserEmail);
  }

  public IPrepareObject getOrganization(String name, String label, String rs, String accessGroup, String tlc)
  {
    // The access group and tlc values are passed last, after rs.
    return new PrepareOrganization(this.transaction, name, label, rs, accessGroup, tlc);
  }

  public IPrepareObject getDivision(String orgName, String divName, String label, String rs)
  {
    // Takes the parent orgName before divName, so the division object receives the org it belongs
    // to.
    return new PrepareDivision(this.transaction, orgName, divName, label, rs);
  }

  public IPrepareObject getUnit(String orgName, String divName, String unitName, String label, String rs)
  {
    // Takes both parent names, org then div, before unitName, extending the pattern of
    // getDivision.
    return new PrepareUnit(this.transaction, orgName, divName, unitName, label, rs);
  }

  public IPrepareObject getOrgComponents(String orgDefaultAccessGroup)
  {
    // Only the org default access group is passed; other org data must come from the transaction.
    return new PrepareOrgComponents(this.transaction, orgDefaultAccessGroup);
  }

  public IPrepareObject getWorkbasket(String name, String org, String div, String unit, String workGroup, String label, String rs)
  {
    // The org, div and unit strings follow the name, then workGroup, label and rs.
    return new PrepareWorkbasket(this.transaction, name, org, div, unit, workGroup, label, rs);
  }

  public IPrepareObject getWorkbaskets(String workGroup)
  {
    // A single workGroup String is passed to PrepareWorkbaskets.
    return new PrepareWorkbaskets(this.transaction, workGroup);
  }

  public IPrepareObject getWorkgroup(String name, String label, String manager, String workbasket, String rs)
  {
    // manager and workbasket are passed after label and before rs.
    return new PrepareWorkgroup(this.transaction, name, label, manager, workbasket, rs);
  }

  public IPrepareObject getAccessGroup(String appName, String appVersion, String suffix, String type, String label, String portalsList, String rolesList, String rs, String workPool, boolean manageableInAppStudio)
  {
    // Ten arguments with the boolean manageableInAppStudio last. portalsList and rolesList are
    // passed as single Strings, and this factory does not split them.
    return new PrepareAccessGroup(this.transaction, appName, appVersion, suffix, type, label, portalsList, rolesList, rs, workPool, manageableInAppStudio);
  }

  public IPrepareObject getDefaultAccessGroups(String adminRole, String additionalAdminRoles)
  {
    // Both role arguments are plain Strings; additionalAdminRoles is passed on as one value.
    return new PrepareDefaultAccessGroups(this.transaction, adminRole, additionalAdminRoles);
  }

  public IPrepareObject getAccessRole(String name, String label, String description, String rs, String rsv, String cloneFrom, String dependentOn)
  {
    // cloneFrom and dependentOn follow rs and rsv, so an argument shift here changes which role is
    // cloned.
    return new PrepareAccessRole(this.transaction, name, label, description, rs, rsv, cloneFrom, dependentOn);
  }

  public IPrepareObject getDefaultAccessRoles(String adminCloneFrom)
  {
    // Only the clone source for the admin role is supplied.
    return new PrepareDefaultAccessRoles(this.transaction, adminCloneFrom);
  }

  public IPrepareObject getAccessRoleObj(String originalInsKey, String newRoleName, String rs)
  {
    // Takes an original instance key; the plural getAccessRoleObjs below takes cloneFrom in that
    // position instead.
    return new PrepareAccessRoleObject(this.transaction, originalInsKey, newRoleName, rs);
  }

  public IPrepareObject getAccessRoleObjs(String cloneFrom, String newRoleName, String rs)
  {
    // Same shape as getAccessRoleObj, with cloneFrom as the first String.
    return new PrepareAccessRoleObjects(this.transaction, cloneFrom, newRoleName, rs);
  }

  public IPrepareObject getDefaultAccessGroupsAndRoles()
  {
    // Transaction-only constructor.
    return new PrepareDefaultAccessGroupsAndRoles(this.transaction);
  }

  public IPrepareObject getClonedAccessGroup(String originalName, String appName, String appVersion, String rs)
  {
    // The original access group name comes first, then the target app name, version and ruleset.
    return new PrepareClonedAccessGroup(this.transaction, originalName, appName, appVersion, rs);
  }

  public IPrepareObject getClonedAccessGroups(String containerPageName, String appName, String appVersion, String rs)
  {
    // The method name says access groups, but it builds PrepareClonedAccessGroupsAndRoles. Its
    // first String is a container page name rather than an access group name.
    return new PrepareClonedAccessGroupsAndRoles(this.transaction, containerPageName, appName, appVersion, rs);
  }

  public IPrepareObject getSecurityComponents(String builtOnAppName, String builtOnAppVersion)
  {
    // Only the built-on app name and version are passed.
    return new PrepareSecurityComponents(this.transaction, builtOnAppName, builtOnAppVersion);
  }

  public IPrepareObject getPersonas()
  {
    // Transaction-only constructor.
    return new PreparePersonas(this.transaction);
  }

  public IPrepareObject getClonedPersonas(ClipboardProperty personaResults)
  {
    // Takes a ClipboardProperty rather than a page, and passes it on as given.
    return new PrepareClonedPersonas(this.transaction, personaResults);
  }

  public IPrepareObject getDefaultPersonas()
  {
    // Transaction-only constructor.
    return new PrepareDefaultPersonas(this.transaction);
  }

  public IPrepareObject getPersona(String personaName, String referencedAccessGroup, String defaultChannel)
  {
    // Delegates to the seven-argument overload, passing empty strings for label, description, rs
    // and rsv. The result comes from the same PreparePersona constructor either way.
    return getPersona(personaName, referencedAccessGroup, defaultChannel, "", "", "", "");
  }

  public IPrepareObject getPersona(String personaName, String referencedAccessGroup, String defaultChannel, String label, String description, String rs, String rsv)
  {
    // All seven Strings reach PreparePersona in order. The three-argument overload feeds this
    // method with its last four values set empty.
    return new PreparePersona(this.transaction, personaName, referencedAccessGroup, defaultChannel, label, description, rs, rsv);
  }

  public IPrepareObject getClonedPersona(ClipboardPage currentPersonaPage)
  {
    // Takes the persona's current ClipboardPage, unlike getPersona, which takes names.
    return new PrepareClonedPersona(this.transaction, currentPersonaPage);
  }

  public IPrepareObject getFrameworkAssets()
  {
    // Transaction-only constructor.
    return new PrepareFrameworkAssets(this.transaction);
  }

  public IPrepareObject getSampleAssets()
  {
    // Transaction-only constructor.
    return new PrepareSampleAssets(this.transaction);
  }

  public IPrepareObject getRoutingTable(String appName, String rs)
  {
    // Takes only the app name and ruleset.
    return new PrepareRoutingTable(this.transaction, appName, rs);
  }

  public IPrepareObject getChannel(String configRuleName, String appName, String appVersion, String rs, String appSkin, String accessGroup)
  {
    // configRuleName comes first; appSkin and accessGroup are the last two arguments.
    return new PrepareChannel(this.transaction, configRuleName, appName, appVersion, rs, appSkin, accessGroup);
  }

  public IPrepareObject getDefaultPortals()
  {
    // Transaction-only constructor, like the other default builders in this factory.
    return new PrepareDefaultPortals(this.transaction);
  }
}
