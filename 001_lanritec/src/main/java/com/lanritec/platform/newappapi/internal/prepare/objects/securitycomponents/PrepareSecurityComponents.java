/*
 * Decides how the new application gets its security setup. Applications built on the platform
 * itself go straight to the default roles and groups. Otherwise the built-on application's access
 * groups are fetched by report into a temporary list page and cloned into the new application's
 * ruleset when any exist. The default path is used only when that list is empty, and
 * shouldPrepareObject requires a non-blank built-on application name and version.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareSecurityComponents extends PrepareObject {

	@SuppressWarnings("unused")
	private final static String	VERSION	= ModuleVersion.register("$Id:$");

	/**
	 * Application whose access groups are looked up and cloned; it is paired with
	 * builtOnAppVersion in the report parameters.
	 */
	private final String		builtOnAppName;

	private final String		builtOnAppVersion;

	/**
	 * @param transaction
	 */
	public PrepareSecurityComponents(INewApplicationTransaction transaction, String builtOnAppName, String builtOnAppVersion) {
		super(transaction);
		this.builtOnAppName = builtOnAppName;
		this.builtOnAppVersion = builtOnAppVersion;
	}

	@Override
	public String getMilestone() {
		return "*** Preparing security components ***";
	}

	@Override
	public String getActivityName() {
		return "pxPrepareSecurityComponents";
	}

	@Override
	public void prepare() {

		boolean prepareDefault = this.defaults.isBuiltOnPega();

		if (!prepareDefault) {
			// get all access groups for built-on app
			ClipboardPage agList = this.getBuiltOnAccessGroups();
			// An empty result switches to the default roles and groups instead of cloning.
			prepareDefault = (agList.getProperty("pxResults").size() == 0);
			if (!prepareDefault) {
				// clone all access groups for built-on app
				String rs = this.defaults.isBuildingImpl() ? this.defaults.getImplRsName() : this.defaults.getFwRsName();
				// The clone step receives the list page by name, so the page must still be on the
				// clipboard here; it is removed only after this call returns.
				this.transaction.getFactory()
						.getClonedAccessGroups(agList.getName(), this.defaults.getApplicationName(),
								this.defaults.getApplicationVersion(), rs).prepareObject();
			}
			// remove retrieved ags from clipboard
			agList.removeFromClipboard();
		}

		// Reached both when building on the platform and when the built-on application has no
		// access groups.
		if (prepareDefault) {
			// now prepare default roles and access groups
			this.transaction.getFactory().getDefaultAccessGroupsAndRoles().prepareObject();
		}
	}

	/**
	 * Method: getBuiltOnAccessGroups
	 */
	ClipboardPage getBuiltOnAccessGroups() {
		// create a temporary Rule-Obj-Report-Definition instance to use when
		// running the 'pzFetchAccessGroupsByApplication' report
		ClipboardPage tempReportPg = this.aTools.createPage("Rule-Obj-Report-Definition", "");
		// The page name agList matches the pyPageName report parameter below, which ties the
		// report output to the page this method returns.
		ClipboardPage agList = this.aTools.createPage("Code-Pega-List", "agList");

		ParameterPage params = this.utils.getNewParameterPage();
		params.putString("pyReportName", "pzFetchAccessGroupsByApplication");
		params.putString("pyReportClass", "Data-Admin-Operator-AccessGroup");
		params.putString("pyPageName", "agList");
		params.putString("appName", this.builtOnAppName);
		params.putString("appVersion", this.builtOnAppVersion);
		// The report runs through pxRetrieveReportData on the temporary report page; the caller
		// reads pxResults from the returned agList page and removes it afterwards.
		this.utils.callActivity(tempReportPg, "pxRetrieveReportData", params);

		return agList;
	}

	@Override
	public boolean shouldPrepareObject() {

		String msg = "";
		if (StringUtils.isBlank(this.builtOnAppName)) {
			msg = "pyNewAppAPI-ParamBlank\tBuiltOnApp\tpxPrepareSecurityComponents";
		} else if (StringUtils.isBlank(this.builtOnAppVersion)) {
			msg = "pyNewAppAPI-ParamBlank\tBuiltOnAppVersion\tpxPrepareSecurityComponents";
		}

		if (!"".equals(msg)) {
			this.configPage.addMessage(msg);
			return false;
		} else {
			return true;
		}
	}
}
