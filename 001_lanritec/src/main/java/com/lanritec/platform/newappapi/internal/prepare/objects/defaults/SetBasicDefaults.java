package com.lanritec.platform.newappapi.internal.prepare.objects.defaults;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * <p>
 * The basic defaults prepare step for the new application transaction.
 * </p>
 */
public class SetBasicDefaults extends PrepareObject
{
	/**
	 * The application name is normalised through the record-ID generator for Rule-Application, and
	 * the label and description defaults below derive from that normalised value, not the raw
	 * argument.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
	private final String appName, appVersion, appLabel, appDesc, orgName, orgLabel, divName, divLabel;
	private final String unitName, unitLabel, builtOnApp, builtOnAppVersion;
	private final String appStructure;
	private final boolean isConstellationApp;
	
	public SetBasicDefaults(INewApplicationTransaction transaction, String appName, String appLabel, String appDesc, String orgName, String orgLabel, String divName, String divLabel, String unitName, String unitLabel, String builtOnApp, String builtOnAppVersion)
	{
		super(transaction);
		
		this.appName = aTools.getRecordGenerationUtils().getRecordID(aTools, appName, "Rule-Application"); //$NON-NLS-1$
		
		String getAppVersion = advancedSettings.getApplicationVersion();
		// A blank version in the advanced settings becomes 01.01.01.
		appVersion = StringUtils.isBlank(getAppVersion) ? "01.01.01" : getAppVersion; //$NON-NLS-1$
		
		// Blank label falls back to the normalised name, and blank description falls back to the
		// label, so leaving both blank makes both equal to the name.
		this.appLabel = StringUtils.isBlank(appLabel) ? this.appName : appLabel.trim();
		this.appDesc = StringUtils.isBlank(appDesc) ? this.appLabel : appDesc;
		this.orgName = orgName;
		// The organization name is stored as given; only the label derived from it is trimmed.
		this.orgLabel = StringUtils.isBlank(orgLabel) ? this.orgName.trim() : orgLabel.trim();
		this.divName = StringUtils.isBlank(divName) ? "Div" : divName.trim(); //$NON-NLS-1$
		this.divLabel = StringUtils.isBlank(divLabel) ? "Div" : divLabel.trim(); //$NON-NLS-1$
		this.unitName = StringUtils.isBlank(unitName) ? "Unit" : unitName.trim(); //$NON-NLS-1$
		this.unitLabel = StringUtils.isBlank(unitLabel) ? "Unit" : unitLabel.trim(); //$NON-NLS-1$
		
		// Built-on application defaults to PegaRULES at its highest version
		this.builtOnApp = StringUtils.isBlank(builtOnApp) ? "PegaRULES" : builtOnApp.trim(); //$NON-NLS-1$
		// With no version given, the highest available version of the built-on application is
		// used.
		this.builtOnAppVersion = StringUtils.isBlank(builtOnAppVersion) ? utils.getHighestApplicationVersion(this.builtOnApp) : builtOnAppVersion;
		// The built-on record is looked up by name and version; a null page means no such record
		// was found.
		ClipboardPage builtOnAppPg = recordMgmtUtils.attemptOpenRecord("Rule-Application", new String[] {this.builtOnApp, this.builtOnAppVersion}); //$NON-NLS-1$
		// A missing built-on record counts as a Constellation application; otherwise its
		// pyIsConstellationApp flag decides.
		isConstellationApp = builtOnAppPg == null || builtOnAppPg.getBoolean("pyIsConstellationApp"); //$NON-NLS-1$
		
		String getStructure = advancedSettings.getApplicationStructure();
		appStructure = StringUtils.isBlank(getStructure) ? "Implementation" : getStructure; //$NON-NLS-1$
	}
	
	@Override
	public String getMilestone()
	{
		return "*** Setting basic defaults ***"; //$NON-NLS-1$
	}

	@Override
	public String getActivityName()
	{
		return "pxSetBasicDefaults"; //$NON-NLS-1$
	}

	@Override
	public void prepare()
	{
		// Defaults Page
		//
		
		// Specifically build Framework structure or Implementation structure.
		// This must be configured before addressing the ruleset names and class structure composition.
		
		configPage.putString("pyCreateLayerOptionSelected", appStructure); //$NON-NLS-1$
		configPage.putString("pyIsConstellationApp", String.valueOf(isConstellationApp)); //$NON-NLS-1$
		
		// - org layer page
		configPage.putString(".pyOrganizationName", orgName); //$NON-NLS-1$
		configPage.putString(".pyOrganizationLabel", orgLabel); //$NON-NLS-1$
		// pyOrgTopLevelClass is set only when the organization record exists; the org class
		// structure step falls back to the org layer when it is empty.
		ClipboardPage orgPage = recordMgmtUtils.attemptOpenRecord("Data-Admin-Organization", new String[] {orgName}); //$NON-NLS-1$
		if (orgPage != null)
			configPage.putString(".pyOrgTopLevelClass", orgPage.getString("pyTopLevelClass")); //$NON-NLS-1$ //$NON-NLS-2$
		
		// - div layer page
		configPage.putString(".pyDivisionName", divName); //$NON-NLS-1$
		configPage.putString(".pyDivisionLabel", divLabel); //$NON-NLS-1$
		
		// - unit layer page
		configPage.putString(".pyUnitName", unitName); //$NON-NLS-1$
		configPage.putString(".pyUnitLabel", unitLabel); //$NON-NLS-1$
		
		configPage.putString(".pyBuiltOnApplicationName", builtOnApp); //$NON-NLS-1$
		configPage.putString(".pyBuiltOnApplicationVersion", builtOnAppVersion); //$NON-NLS-1$
		
		// Application Page
		//
		ClipboardPage appPage = defaults.getApplicationPage();
		
		appPage.putString("pyProductName", appName); //$NON-NLS-1$
		appPage.putString("pyProductVersion", appVersion); //$NON-NLS-1$
		appPage.putString("pyLabel", appLabel); //$NON-NLS-1$
		appPage.putString("pyDescription", appDesc); //$NON-NLS-1$
		appPage.putString("pyDependsOnName", builtOnApp); //$NON-NLS-1$
		appPage.putString("pyDependsOnVersion", builtOnAppVersion); //$NON-NLS-1$
		appPage.putString("pyProjectMethodology", "scrum"); //$NON-NLS-1$ //$NON-NLS-2$
		appPage.putString("pySkinType", advancedSettings.getApplicationSkin()); //$NON-NLS-1$
		
		// Prepare the class structure and ruleset names here, before there is need to reference them.
		transaction.getFactory().getClassStructure().prepareObject();
		// Order matters: the class structure runs first so the org root class is in place before
		// it is handed to the ruleset names step.
		transaction.getFactory().getRulesetNames(appName, defaults.getOrgRootClass(), divName, unitName).prepareObject();
	}

	@Override
	public boolean shouldPrepareObject()
	{
		// Trivial validations.
		//
		if (!"Framework".equalsIgnoreCase(appStructure) && !"Implementation".equalsIgnoreCase(appStructure)) //$NON-NLS-1$ //$NON-NLS-2$
		{
			// Only Framework or Implementation, ignoring case, is accepted; anything else stops
			// here before the validation activity runs.
			configPage.addMessage("pzNewAppParamAppStructure"); //$NON-NLS-1$
			return false;
		}

		ParameterPage params = utils.getNewParameterPage();
		params.putString("CheckIfTestOpsExist", String.valueOf(advancedSettings.isCreatingDemoOperators())); //$NON-NLS-1$
		params.putString("ApplyMessageToPageOnFail", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		params.putString("AppName", appName); //$NON-NLS-1$
		params.putString("AppVersion", appVersion); //$NON-NLS-1$
		params.putString("OrgName", orgName); //$NON-NLS-1$
		// The activity reports problems as messages on the config page, so any message present
		// afterwards, from this call or earlier, rejects the step.
		utils.callActivity(configPage, "pzValidateNewAppAPIParameters", params); //$NON-NLS-1$
		if (configPage.hasMessages())
			return false;
		
		if (!recordMgmtUtils.checkRecordExists("Rule-Application", builtOnApp, builtOnAppVersion, "")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			// The message key is followed by tab-separated parameters: the built-on name, then its
			// version.
			configPage.addMessage("pzNewAppParamBuiltOnNotFound\t" + builtOnApp + "\t" + builtOnAppVersion); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		
		return true;
	}
}
