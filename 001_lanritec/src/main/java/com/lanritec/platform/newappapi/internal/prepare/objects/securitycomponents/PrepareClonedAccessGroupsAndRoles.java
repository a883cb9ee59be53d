/*
 * Fans out over a list of access groups. prepare reads the page named by containerPageName and,
 * for each entry in its pxResults, asks the transaction factory for a cloned-access-group preparer
 * built from that entry's pyAccessGroup. Every preparer shares the same application name, version
 * and ruleset, and each one is run in turn. shouldPrepareObject quietly skips the step when the
 * container page is absent; otherwise it requires a non-blank application name, version and
 * ruleset.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareClonedAccessGroupsAndRoles extends PrepareObject {

	@SuppressWarnings("unused")
	private final static String	VERSION	= ModuleVersion.register("$Id:$");

	/**
	 * Name of a clipboard page whose pxResults list holds one page per access group to clone.
	 */
	private final String		containerPageName;
	private final String		appName;
	private final String		appVersion;
	private final String		rs;

	/**
	 * @param transaction
	 */
	public PrepareClonedAccessGroupsAndRoles(INewApplicationTransaction transaction, String containerPageName, String appName,
			String appVersion, String rs) {
		super(transaction);

		this.containerPageName = containerPageName;
		this.appName = appName;
		this.appVersion = appVersion;
		this.rs = rs;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getMilestone()
	 */
	@Override
	public String getMilestone() {
		return "*** Preparing cloned access groups and roles ***";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#getActivityName()
	 */
	@Override
	public String getActivityName() {
		return "pxPrepareClonedAccessGroupsAndRoles";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#prepare()
	 */
	@Override
	public void prepare() {

		// The page is looked up by name; it is the same page whose existence shouldPrepareObject
		// checks.
		ClipboardPage containerPage = this.aTools.findPage(this.containerPageName);
		ClipboardProperty pxResults = containerPage.getProperty("pxResults");
		// Indexes run from 1 to size inclusive, matching 1-based getPageValue access; an empty
		// list clones nothing.
		for (int i = 1; i <= pxResults.size(); i++) {
			String originalName = pxResults.getPageValue(i).getString("pyAccessGroup");
			// A new preparer is built for each original name, and all of them get this step's
			// application name, version and ruleset.
			this.transaction.getFactory().getClonedAccessGroup(originalName, this.appName, this.appVersion, this.rs).prepareObject();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject#shouldPrepareObject()
	 */
	@Override
	public boolean shouldPrepareObject() {
		// A missing container page returns false without adding a message, unlike the
		// blank-parameter cases below.
		if (!this.utils.pageExistsWithClass(this.containerPageName)) {
			return false;
		} else {
			String msg = "";
			if (StringUtils.isBlank(this.appName)) {
				msg = "pyNewAppAPI-ParamBlank\tAccessGroupAppName\tpxPrepareClonedAccessGroupsAndRoles";
			} else if (StringUtils.isBlank(this.appVersion)) {
				msg = "pyNewAppAPI-ParamBlank\tAccessGroupAppVersion\tpxPrepareClonedAccessGroupsAndRoles";
			} else if (StringUtils.isBlank(this.rs)) {
				msg = "pyNewAppAPI-ParamBlank\tRuleSetName\tpxPrepareClonedAccessGroupsAndRoles";
			}

			if (!"".equals(msg)) {
				this.configPage.addMessage(msg);
				return false;
			} else {
				return true;
			}

		}
	}
}
