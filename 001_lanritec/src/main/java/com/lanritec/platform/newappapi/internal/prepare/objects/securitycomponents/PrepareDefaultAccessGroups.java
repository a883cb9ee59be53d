/*
 * Prepares the four standard access groups (Administrators, Authors, Managers and Users) for the
 * application being built. Their roles, portals, ruleset and class group come from the transaction
 * defaults and advanced settings. shouldPrepareObject first validates the comma-separated list of
 * extra admin roles: it rejects a leading or trailing comma and any role with no
 * Rule-Access-Role-Name record. prepare then hands each group's settings to the transaction
 * factory and runs the resulting preparer.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import java.util.Arrays;

public class PrepareDefaultAccessGroups extends PrepareObject {

	@SuppressWarnings("unused")
	private final static String	VERSION	= ModuleVersion.register("$Id:$");

	/**
	 * Used as the admin and author role only when role-name cloning is skipped.
	 */
	private final String		adminRole;
	/**
	 * Comma-separated extra roles added to the admin and author groups only.
	 */
	private final String		additionalAdminRoles;

	/**
	 * @param transaction
	 */
	public PrepareDefaultAccessGroups(INewApplicationTransaction transaction, String adminRole, String additionalAdminRoles) {
		super(transaction);
		this.adminRole = adminRole;
		this.additionalAdminRoles = additionalAdminRoles;
	}

	@Override
	public String getMilestone() {
		return "*** Preparing default access groups ***";
	}

	@Override
	public String getActivityName() {
		return "pxPrepareDefaultAccessGroups";
	}

	@Override
	public void prepare() {

		String appName = this.defaults.getApplicationName();
		String appVersion = this.defaults.getApplicationVersion();
		String adminRoles;
		String authorRoles;
		String userRoles;
		String managerRoles;
		// With cloning skipped, the groups use the passed admin role plus fixed PegaRULES user and
		// work-manager roles. Otherwise the roles are named after the application: app "Acme"
		// gives "Acme:Administrator" for admins and authors, "Acme:User" for users, and
		// "Acme:Manager,Acme:User" for managers.
		if (this.advancedSettings.isSkippingRoleNameCloning()) {
			adminRoles = this.adminRole;
			authorRoles = this.adminRole;
			userRoles = "PegaRULES:User4";
			managerRoles = "PegaRULES:WorkMgr4," + userRoles;
		} else {
			adminRoles = appName + ":Administrator";
			authorRoles = adminRoles;
			userRoles = appName + ":User";
			managerRoles = appName + ":Manager," + userRoles;
		}

		// Extra roles are appended exactly as passed, spaces included; for example, "X:Y" gives
		// "Acme:Administrator,X:Y".
		if (StringUtils.isNotBlank(this.additionalAdminRoles)) {
			adminRoles = adminRoles + "," + this.additionalAdminRoles;
			authorRoles = authorRoles + "," + this.additionalAdminRoles;
		}

		// Implementation builds use the implementation ruleset, class group and plain suffixes
		// such as "Admin"; framework builds use the framework ones and suffixes such as "AdminFW".
		boolean isImpl = this.defaults.isBuildingImpl();
		String rs = isImpl ? this.defaults.getImplRsName() : this.defaults.getFwRsName();
		String cg = isImpl ? this.defaults.getAppClassGroup() : this.defaults.getFwClassGroup();

		// Constellation applications point both the manager and the end-user groups at WebPortal
		// instead of the case manager and case worker portals.
		String defaultManagerPortals = this.defaults.isConstellationApp() ? "WebPortal" : "pyCaseManager7, pyCaseWorker";
		String defaultEndUserPortal = this.defaults.isConstellationApp() ? "WebPortal" : "pyCaseWorker";

		// admin ag
		this.transaction.getFactory()
				.getAccessGroup(appName, appVersion, "Administrators", isImpl ? "Admin" : "AdminFW", "Administrator",
						"pxAdminStudio, Developer, pxExpress, " + defaultManagerPortals + ", pxPredictionStudio", adminRoles,
						rs, cg, false).prepareObject();

		// author ag
		this.transaction.getFactory()
				.getAccessGroup(appName, appVersion, "Authors", isImpl ? "Author" : "AuthorFW", "Author",
						"pxExpress, " + defaultManagerPortals + ", Developer, pxPredictionStudio", authorRoles, rs, cg, false)
				.prepareObject();

		// manager ag
		this.transaction.getFactory()
				.getAccessGroup(appName, appVersion, "Managers", isImpl ? "Manager" : "ManagerFW", "Manager", defaultManagerPortals,
						managerRoles, rs, cg, true).prepareObject();

		// user ag
		this.transaction.getFactory()
				.getAccessGroup(appName, appVersion, "Users", isImpl ? "User" : "UserFW", "User", defaultEndUserPortal, userRoles,
						rs, cg, true).prepareObject();
	}

	@Override
	public boolean shouldPrepareObject() {

		String msg = "";

		// A leading or trailing comma fails with its own message before any role lookup is made.
		if (this.additionalAdminRoles.startsWith(",") || this.additionalAdminRoles.endsWith(",")) {
			msg = "pzNewAppParamAdditionalAdminRolesCommas";
		} else {
			// All whitespace is removed before splitting, so " A:X , B:Y" yields "A:X" and "B:Y".
			// Only the first role with no Rule-Access-Role-Name record is reported.
			String[] arrayOfRoles = this.additionalAdminRoles.replaceAll("\\s+", "").split(",");
			String name = Arrays.stream(arrayOfRoles).filter(role -> {
				return !this.recordMgmtUtils.checkRecordExists("Rule-Access-Role-Name", role, "", "");
			}).findFirst().orElse(null);
			if (name != null) {
				msg = "pyNewAppAPI-InvalidRole\t" + name;
			}
		}

		if (!"".equals(msg)) {
			this.configPage.addMessage(msg);
			return false;
		} else {
			return true;
		}
	}
}
