/*
 * Clones one existing access group into the new application. The constructor builds a unique name
 * under the application prefix. shouldPrepareObject rejects blank inputs with a message on the
 * config page. prepare copies the original record onto a fresh page appended to the transaction's
 * access-group queue, overwrites the identity fields, and applies the basic and advanced
 * configuration sets. Nothing is queued if the original group can't be opened, or if it names a
 * ruleset that has no Rule-RuleSet-Name record.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.securitycomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareClonedAccessGroup extends PrepareObject {

	private final static String	VERSION	= ModuleVersion.register("$Id:$");

	/**
	 * Name of the access group being copied; it is also written to pyClonedFrom and appended to
	 * the description and usage text.
	 */
	private final String		originalName;
	private final String		appName;
	private final String		appVersion;
	private final String		rs;
	/**
	 * Set once in the constructor, so getKey, getMilestone and the cloned record's pyAccessGroup
	 * all carry the same name.
	 */
	private final String		newAGName;

	/**
	 * @param transaction
	 */
	public PrepareClonedAccessGroup(INewApplicationTransaction transaction, String originalName, String appName, String appVersion, String rs) {
		super(transaction);
		this.originalName = originalName;
		this.appName = appName;
		this.appVersion = appVersion;
		this.rs = rs;

		// The new name keeps what whatComesAfterFirst returns for the first colon; when that part
		// is blank, the whole original name becomes the suffix.
		String currentAGSuffix = this.utils.whatComesAfterFirst(originalName, ':');
		currentAGSuffix = StringUtils.isBlank(currentAGSuffix) ? originalName : currentAGSuffix;
		// The candidate appName + ":" + suffix goes to the access-group queue's getUniqueName
		// together with the pyAccessGroup key, and its result becomes this preparer's key.
		this.newAGName = transaction.getQueues().getAccessgroups().getUniqueName(appName + ":" + currentAGSuffix, "pyAccessGroup");
	}

	@Override
	public String getMilestone() {
		return String.format("Preparing access group: %s cloned from %s", this.newAGName, this.originalName);
	}

	@Override
	public String getActivityName() {
		return "pxPrepareClonedAccessGroup";
	}

	@Override
	public String getType() {
		return "Data-Admin-Operator-AccessGroup";
	}

	@Override
	public String getKey() {
		return this.newAGName;
	}

	@Override
	public void prepare() {
		// open original AG
		ClipboardPage currAGPg = this.recordMgmtUtils.attemptOpenRecord("Data-Admin-Operator-AccessGroup",
				new String[] { this.originalName });
		if (currAGPg != null) {
			// Cloning goes ahead when the original has no ruleset set, or when its ruleset exists
			// as a Rule-RuleSet-Name record; otherwise the group is skipped without any message.
			if (!StringUtils.isNotBlank(currAGPg.getString("pyRuleSetName"))
					|| this.recordMgmtUtils.checkRecordExists("Rule-RuleSet-Name", currAGPg.getString("pyRuleSetName"), "", "")) {
				// The page is appended to the queue before it is filled, so the copy and
				// configuration steps below work on the queued page itself.
				this.preparedPage = this.transaction.getQueues().getAccessgroups().append();
				this.preparedPage.replace(currAGPg);

				// This runs after the copy and before the identity fields below are written, so it
				// cannot strip values that are set afterwards.
				this.utils.removePropertiesForSaveAs(this.preparedPage);

				String label = this.preparedPage.getString("pyLabel");
				// A label equal to the full original name is shortened to the part after the first
				// colon; a custom label is kept as is.
				label = label.equals(this.originalName) ? this.utils.whatComesAfterFirst(this.originalName, ':') : label;
				this.preparedPage.putString("pyLabel", label);
				this.preparedPage.putString("pyAccessGroup", this.newAGName);
				// The new application's ruleset replaces the original one.
				this.preparedPage.putString("pyRuleSetName", this.rs);
				this.preparedPage.putString(".pyClonedFrom", this.originalName);

				// basic details
				this.transaction.getConfigurationSetFactory()
						.getAccessGroupDefinitionConfig(this, this.appName, this.appVersion, this.rs)
						.setValuesForConfiguration();

				// advanced details
				String originalRs = this.rs;
				// Advanced configuration gets the ruleset without any branch suffix, found by a
				// case-insensitive search. For example, "MyRS_Branch_Dev" lowercases to index 4
				// for "_branch_", which gives "MyRS". A ruleset without that text is passed
				// unchanged.
				if (this.rs != null) {
					int idxOfBranch = this.rs.toLowerCase().indexOf("_branch_");
					if (idxOfBranch != -1) {
						originalRs = this.rs.substring(0, idxOfBranch);
					}
				}
				this.transaction.getConfigurationSetFactory().getAccessGroupAdvancedConfig(this, originalRs).setValuesForConfiguration();

				// Both notes are appended after the configuration steps, so they extend whatever
				// pyDescription and pyUsage text those steps left.
				this.preparedPage.putString("pyDescription", this.preparedPage.getString("pyDescription") + "\nCloned from "
						+ this.originalName);
				this.preparedPage.putString("pyUsage", this.preparedPage.getString("pyUsage") + "\nCloned from " + this.originalName);
			}
		}
	}

	@Override
	public boolean shouldPrepareObject() {

		String msg = "";
		// Checks run in order and stop at the first blank parameter, so only one ParamBlank
		// message is added, naming that parameter.
		if (StringUtils.isBlank(this.originalName)) {
			msg = "pyNewAppAPI-ParamBlank\tAccessGroupName\tpxPrepareClonedAccessGroup";
		} else if (StringUtils.isBlank(this.appName)) {
			msg = "pyNewAppAPI-ParamBlank\tAppName\tpxPrepareClonedAccessGroup";
		} else if (StringUtils.isBlank(this.appVersion)) {
			msg = "pyNewAppAPI-ParamBlank\tAppVersion\tpxPrepareClonedAccessGroup";
		} else if (StringUtils.isBlank(this.rs)) {
			msg = "pyNewAppAPI-ParamBlank\tRuleSetName\tpxPrepareClonedAccessGroup";
		}

		if (!"".equals(msg)) {
			this.configPage.addMessage(msg);
			return false;
		} else {
			return true;
		}
	}
}
