package com.lanritec.pegarules.priv.newapplication;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;

/**
 * Each prepare method takes names and versions as plain strings. caseRest, dataRest and
 * entitiesRest recur with their matching version arguments.
 */
public interface IPrepareApplicationManager {

	/**
	 * Prepare process
	 * 
	 * @param newAppParms
	 */
	public void setBasicDefaults(ParameterPage newAppParms);

	/**
	 * Prepare application objects
	 */
	public void prepareApplicationObjects(String caseRest, String caseRestVersion, String dataRest,
			String dataRestVersion, String entitiesRest);

	public void prepareRulesets();

	public void prepareApplications();

	public void prepareClasses();

	public void prepareCasesAndData(String caseRest, String caseRestVersion, String dataRest, String dataRestVersion);

	/**
	 * useV24 also appears on prepareCaseType, so the two signatures change together.
	 */
	public void prepareCaseTypes(ClipboardPage pCases, ClipboardPage pData, String caseRest, String caseRestVersion,
			boolean useV24, String dataRest, String dataRestVersion);

	public void linkDataTypes(ClipboardPage pAppClasses, String application, String version, String references);

	public void prepareSecurityComponents(String dataRest, String dataRestVersion);

	public void prepareDefaultAccessGroupsAndRoles();

	public void prepareDefaultAccessGroups(String caseRest, String caseRestVersion);

	public void prepareDefaultAccessRoles(String applicationName);

	/**
	 * This is the plural form. prepareClonedAccessGroup below takes existing and new versions
	 * instead of case details.
	 */
	public void prepareClonedAccessGroups(String accessGroup, String caseRest, String caseRestVersion, String newRuleset);

	public void prepareOrgComponents(String entitiesRest);

	/**
	 * prepareUser below takes the same leading arguments plus usersRest2, pUserId, workBasket and
	 * version.
	 */
	public void prepareUsers(String usersRest, String pPassword, String type, String newGroup, String className,
			String entitiesRest, String entitiesRestVersion, String application);

	public void prepareWorkbaskets(String usersRest);

	/**
	 * desktop is the only flag here. Every other argument is a string name or version.
	 */
	public void prepareRuleset(String ruleset, String rulesetVersion, boolean desktop);

	public void prepareClass(String className, String parentClass, String classLabel, String appRuleset,
			String rulesetVersion, String application, String version, boolean isAbstract);

	public void prepareDataAdminDBTable(String originalClass, String className, String table, String appRuleset, String rulesetVersion);

	public void prepareDataAdminDBClassGroup(String classGroup, String originalClass, String table, String appRuleset, String rulesetVersion, String dbName);

	public void prepareCaseType(ClipboardPage pCaseTypes, String caseRest, String newClass, String appRuleset,
			String application, String version, String caseRestVersion, String initialProcess,
			String caseLabel, boolean useV24, String dataRest, String dataRestVersion);

	/**
	 * Preferred overload. It lacks the createNewApp flag of the deprecated form below.
	 */
	public void prepareApplication(String dataRest, String dataRestVersion, String appRuleset1, String caseRest,
			String caseRestVersion, String appRuleset2, String userApp, String useReleaseApp,
			boolean integrationModule);

	/**
	 * Deprecated. It takes the same arguments as above plus createNewApp, so new callers use the
	 * nine-argument form.
	 */
	@Deprecated
	public void prepareApplication(String dataRest, String dataRestVersion, String appRuleset1, String caseRest,
			String caseRestVersion, String appRuleset2, String userApp, String useReleaseApp, boolean integrationModule,
			boolean createNewApp);

	public void prepareProduct(String dataRest, String newApp, String currentVersion, String existingVersion,
			String version);

	public void prepareSkin(String dataRest, String application, String version, String padClass);

	public void prepareClonedAccessGroup(String accessGroup, String existingAccessGroup, String existingVersion,
			String newVersion);

	public void preparePersona(String usersRest, String group, String dataRest, String dataRestVersion,
			String application, String version, String portal);

	public void preparePersonas();

	/**
	 * Almost every argument is a String, so the compiler cannot catch swapped positions, such as
	 * accessGroup1 and accessGroup2.
	 */
	public void prepareAccessGroup(String accessGroup1, String existingAccessGroup, String appRuleset2, String dataRest,
			String dataRestVersion, String caseRest, String caseRestVersion, String accessGroup2, String padClass,
			String portal, String application, String version, String userApp, String useReleaseApp,
			boolean integrationModule);

	public void prepareAccessRole(String accessRole, String accessGroup, String dataRest, String dataRestVersion,
			String application, String version, String padClass);

	public void prepareOrganization(String entitiesRest, String org, String dataRest, String dataRestVersion,
			String application);

	public void prepareDivision(String entitiesRest, String divName, String org, String dataRest);

	/**
	 * Hierarchy names pass down as strings: prepareUnit takes divName and org, and prepareDivision
	 * takes org.
	 */
	public void prepareUnit(String entitiesRest, String unitName, String divName, String org, String dataRest);

	public void prepareUser(String usersRest, String pPassword, String type, String newGroup, String className,
			String entitiesRest, String entitiesRestVersion, String usersRest2, String pUserId, String workBasket,
			String application, String version);

	public void prepareWorkbasket(String usersRest, String dataRest, String usersRest2, String className,
			String entitiesRest, String entitiesRestVersion, String nodeMap);

	public void prepareWorkgroup(String rPXWorkGroupsList, String newApp, String rulesetName, String usersRest,
			String entitiesRest);

	public void prepareDefaultPortals();
}
