/*
 * Picks which role to clone from and which extra admin roles to grant, based on multi-tenant
 * state. It then prepares the default access roles, unless role-name cloning is skipped, followed
 * by the default access groups. Outside a tenant context the choice stays SysAdm4 with
 * SecurityAdministrator.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareDefaultAccessGroupsAndRoles extends PrepareObject {

	@SuppressWarnings("unused")
	private final static String	VERSION	= ModuleVersion.register("$Id:$");

	public PrepareDefaultAccessGroupsAndRoles(INewApplicationTransaction transaction) {
		super(transaction);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getMilestone()
	 */
	@Override
	public String getMilestone() {
		return "*** Preparing default access groups and roles ***";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getActivityName()
	 */
	@Override
	public String getActivityName() {
		return "pxPrepareDefaultAccessGroupsAndRoles";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#prepare()
	 */
	@Override
	public void prepare() {

		// ********************************************************************
		// Calculate whether cloning Multi-Tenant roles and access groups.
		// ********************************************************************
		String cloneFrom = "PegaRULES:SysAdm4";
		String additionalAdminRoles = "PegaRULES:SecurityAdministrator";
		// Tenant handling applies only when the node reports a multi-tenant environment and the
		// requestor's tenant name is anything other than "shared", compared ignoring case.
		boolean isMT = ((PegaNode) this.aTools.getRequestor().getNode()).isMultiTenantEnvironment();
		boolean isTenantContext = !("shared".equalsIgnoreCase(this.aTools.findPage("pxRequestor").getString("pzTenantName")));
		boolean isTenantDevEnabled = this.aTools.getMultiTenantUtils().isDevSystem();

		if (isMT && isTenantContext) {
			// Inside a tenant, a development-enabled system still clones from SysAdm4 but adds
			// AppArchitect and SysOpsObserver. Otherwise the clone source becomes AppArchitect,
			// with SysOpsObserver as the only extra role.
			if (isTenantDevEnabled) {
				cloneFrom = "PegaRULES:SysAdm4";
				additionalAdminRoles = "PegaRULES:AppArchitect, PegaRULES:SysOpsObserver";
			} else {
				cloneFrom = "PegaRULES:AppArchitect";
				additionalAdminRoles = "PegaRULES:SysOpsObserver";
			}
		}

		// ********************************************************************
		// Now prepare default roles and access groups.
		// ********************************************************************
		if (!this.advancedSettings.isSkippingRoleNameCloning()) {
			// Roles are prepared before groups; the same cloneFrom value is also handed to the
			// group step on the next line.
			this.transaction.getFactory().getDefaultAccessRoles(cloneFrom).prepareObject();
		}
		// The extra roles are passed on as one comma-separated string and may contain spaces after
		// the commas, e.g. "PegaRULES:AppArchitect, PegaRULES:SysOpsObserver".
		this.transaction.getFactory().getDefaultAccessGroups(cloneFrom, additionalAdminRoles).prepareObject();
	}

}
