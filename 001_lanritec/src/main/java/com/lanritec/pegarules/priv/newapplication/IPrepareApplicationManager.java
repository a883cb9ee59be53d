package com.lanritec.pegarules.priv.newapplication;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;

/**
 * Each prepare method takes names and versions as plain strings.
 */
public interface IPrepareApplicationManager {

	/**
	 * Prepare process
	 * 
	 * @param params
	 */
	public void setBasicDefaults(ParameterPage params);

	/**
	 * Prepare application objects
	 */
	public void prepareApplicationObjects(String workGroupManager, String testOpsPw, String adminUserId,
			String adminUserName, String adminUserEmail);

	public void prepareRulesets();

	public void prepareApplications();

	public void prepareClasses();

	public void prepareCasesAndData(String implAppName, String implAppVersion, String fwAppName, String fwAppVersion);

	public void prepareCaseTypes(ClipboardPage containingPage, ClipboardPage appPage, String workpool, String rs,
			boolean updateRsPrereqs, String builtOnApp, String builtOnVersion);

	public void linkDataTypes(ClipboardPage dataTypesToLink, String appNameToLinkTo, String appVersionToLinkTo, String rs);

	public void prepareSecurityComponents(String builtOnAppName, String builtOnAppVersion);

	public void prepareDefaultAccessGroupsAndRoles();

	public void prepareDefaultAccessGroups(String adminRole, String additionalAdminRoles);

	public void prepareDefaultAccessRoles(String adminCloneFrom);

	/**
	 * This is the plural form. prepareClonedAccessGroup below takes the access group to clone
	 * instead of the container.
	 */
	public void prepareClonedAccessGroups(String accessGroupContainer, String appName, String appVersion, String rs);

	public void prepareOrgComponents(String defaultAccessGroup);

	/**
	 * This is the plural form. prepareUser below takes one user's id, name, email, access groups
	 * and ruleset.
	 */
	public void prepareUsers(String org, String div, String unit, String pw, String workGroup,
			String adminUserId, String adminUserName, String adminUserEmail);

	public void prepareWorkbaskets(String workGroup);

	/**
	 * skipPreReqs is the only flag here. Every other argument is a string name or type.
	 */
	public void prepareRuleset(String rsName, String rsType, boolean skipPreReqs);

	public void prepareClass(String name, String label, String rs, String type,
			String dirParent, String cgIndic, String cgName, boolean alwaysPrepareDaDbTable);

	public void prepareDataAdminDBTable(String baseDerivesFrom, String className, String label, String description, String rs);

	public void prepareDataAdminDBClassGroup(String classGroupName, String className, String directedParent, String label, String description, String rs);

	public void prepareCaseType(ClipboardPage appPage, String cloneFromClass, String desiredClass, String desiredClassGroup,
			String label, String description, String workTypeName, String workPrefix,
			String workIcon, boolean showInNewWork, String rs, String workPool);

	/**
	 * Preferred overload. It lacks the addUIKit flag of the deprecated form below.
	 */
	public void prepareApplication(String appName, String appVersion, String appLabel, String appDesc,
			String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology,
			boolean isFwLayer);

	/**
	 * Deprecated. It takes the same arguments as above plus addUIKit, so new callers use the
	 * nine-argument form.
	 */
	@Deprecated
	public void prepareApplication(String appName, String appVersion, String appLabel, String appDesc,
			String appSkin, String builtOnApp, String builtOnAppVersion, String projectMethodology, boolean isFwLayer,
			boolean addUIKit);

	public void prepareProduct(String name, String version, String label, String rs,
			String rsv);

	public void prepareSkin(String name, String rs, String rsv, String inheritsFrom);

	public void prepareClonedAccessGroup(String agToClone, String appName, String appVersion,
			String rs);

	public void preparePersona(String personaName, String refAccessGroup, String defaultChannel, String label,
			String description, String rs, String rsv);

	public void preparePersonas();

	/**
	 * Almost every argument is a String, so the compiler cannot catch swapped positions, such as
	 * primRole and secondaryRole.
	 */
	public void prepareAccessGroup(String appName, String appVersion, String suffix, String type,
			String label, String primPortal, String secondaryPortal, String portalsList, String primRole,
			String secondaryRole, String tertiaryRole, String rolesList, String rs, String workPool,
			boolean manageableInAppStudio);

	public void prepareAccessRole(String name, String label, String description, String rs,
			String rsv, String cloneFrom, String dependentOn);

	public void prepareOrganization(String name, String label, String rs, String accessGroup,
			String tlc);

	public void prepareDivision(String orgName, String divName, String label, String rs);

	/**
	 * Hierarchy names pass down as strings: prepareUnit takes orgName and divName, and
	 * prepareDivision takes orgName.
	 */
	public void prepareUnit(String orgName, String divName, String unitName, String label, String rs);

	public void prepareUser(String id, String name, String email, String pw, String type,
			String firstAG, String secondAG, String org, String div, String unit,
			String workGroup, String rs);

	public void prepareWorkbasket(String name, String org, String div, String unit,
			String workGroup, String label, String rs);

	public void prepareWorkgroup(String name, String label, String manager, String workbasket,
			String rs);

	public void prepareDefaultPortals();
}
