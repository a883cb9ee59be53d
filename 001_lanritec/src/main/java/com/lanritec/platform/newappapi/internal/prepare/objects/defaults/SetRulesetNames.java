/*
 * Derives the ruleset names for the application, org, division and unit and writes them onto the
 * shared config page. prepare stores the application name as both the app and framework ruleset,
 * resolves the org ruleset, then reads it back to prefix the space-stripped division and unit
 * names. shouldPrepareObject stops the step with a message when the application or organization
 * name is blank.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.defaults;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * <p>
 * Prepares/generates the ruleset names for the new application.
 * </p>
 */
public class SetRulesetNames extends PrepareObject
{
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
	private final String appName;
	private final String orgName;
	private final String divName;
	private final String unitName;
	
	public SetRulesetNames(INewApplicationTransaction transaction, String appName, String orgName, String divName, String unitName)
	{
		super(transaction);
		
		this.appName = appName;
		this.orgName = orgName;
		// A null division or unit name throws here; "North America" becomes "NorthAmerica".
		this.divName = divName.replaceAll(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		this.unitName = unitName.replaceAll(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public String getMilestone()
	{
		return "*** Setting ruleset names ***"; //$NON-NLS-1$
	}

	@Override
	public String getActivityName()
	{
		return "pxSetRuleSetNames"; //$NON-NLS-1$
	}

	@Override
	public void prepare()
	{
		configPage.putString("pyAppRuleSetName", appName); //$NON-NLS-1$
		configPage.putString("pyAppRuleSetNameFW", appName); //$NON-NLS-1$
		
		setOrgRuleSetName();
		
		// setOrgRuleSetName must run first; org ruleset "Acme" and division "Sales" give
		// "AcmeSales".
		String orgRs = configPage.getString("pyAppRuleSetOrg"); //$NON-NLS-1$
		configPage.putString("pyAppRuleSetDivision", orgRs + divName); //$NON-NLS-1$
		configPage.putString("pyAppRuleSetUnit", orgRs + unitName); //$NON-NLS-1$		
	}
	
	void setOrgRuleSetName()
	{
		ClassDefinition orgClass = transaction.getRecordMgmtUtils().getClassDef(orgName);
		String orgRs = orgClass == null ? "" : orgClass.getRuleSetName(); //$NON-NLS-1$
		String orgIntRs = orgRs + "Int"; //$NON-NLS-1$

		// pyAppRuleSetOrgInt is written only when the org class exists and a ruleset record named
		// after its ruleset plus "Int" exists.
		if (orgClass != null && recordMgmtUtils.checkRecordExists("Rule-RuleSet-Name", orgIntRs, "", "")) //$NON-NLS-1$ //$NON-NLS-2$
			configPage.putString("pyAppRuleSetOrgInt", orgIntRs); //$NON-NLS-1$

		// Example: org name "My Org-" with no class definition gives "MyOrg".
		if ("".equals(orgRs)) //$NON-NLS-1$
		{
			// Fall back to the org name without a trailing dash and without spaces.
			orgRs = orgName.endsWith("-") ? orgName.substring(0, orgName.lastIndexOf('-')) : orgName; //$NON-NLS-1$
			orgRs = orgRs.replaceAll(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		configPage.putString("pyAppRuleSetOrg", orgRs); //$NON-NLS-1$
	}
	
	@Override
	public boolean shouldPrepareObject()
	{
		String msg = ""; //$NON-NLS-1$
		
		// Only the first blank field is reported, so with both blank the message names AppName.
		if (StringUtils.isBlank(appName))
			msg = "pzNewAppParamCannotBeBlank\tAppName"; //$NON-NLS-1$
		else if (StringUtils.isBlank(orgName))
			msg = "pzNewAppParamCannotBeBlank\tOrgName"; //$NON-NLS-1$
		
		if (!"".equals(msg)) //$NON-NLS-1$
		{
			configPage.addMessage(msg);
			return false;
		}
		
		return true;
	}
}
