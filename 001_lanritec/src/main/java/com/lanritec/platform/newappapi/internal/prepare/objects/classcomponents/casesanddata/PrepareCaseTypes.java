/*
 * Clones each case type listed in a results page into the new application, then queues that
 * application for generation and can copy ruleset prerequisites from a built-on application.
 * prepare runs three steps in order: each case type is prepared through the transaction's factory,
 * stopping at the first failure; then the application page is queued once by product name; then,
 * if enabled, the built-on application's non-branch rulesets become prerequisites of the new
 * ruleset version. The ruleset and its version are queued only on that last path.
 * shouldPrepareObject requires a non-blank work pool and ruleset and a non-null containing page.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * Steps for preparing case types for the new application.
 */
public class PrepareCaseTypes extends PrepareObject {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * Holds a pxResults list with one page per case type; a null page makes shouldPrepareObject
	 * return false without adding a message.
	 */
	private final ClipboardPage containingPage;
	private final ClipboardPage appPage;
	private final String workPool;
	private final String rs;
	/**
	 * The prerequisite copy runs only when this flag is true and both built-on name and version
	 * are non-empty.
	 */
	private final boolean updateRsPrereqs;
	private final String builtOnApp;
	private final String builtOnVersion;
	
	/**
	 * Class constructor
	 * @param transaction - transaction object 
	 * @param containingPage - page containing the collection of case types to clone
	 * @param appPage - application for the case types
	 * @param workPool - work pool for each case type
	 * @param rs - new application ruleset for this application
	 * @param updateRsPrereqs - update ruleset pre-reqs of new application rulesets
	 * @param builtOnApp - built on app reference we're copying pre-reqs from
	 * @param builtOnVersion - built on version reference we're copying pre-reqs from
	 */
	public PrepareCaseTypes(INewApplicationTransaction transaction, ClipboardPage containingPage, ClipboardPage appPage, String workPool, String rs, boolean updateRsPrereqs, String builtOnApp, String builtOnVersion) {
		super(transaction);
		this.containingPage = containingPage;
		this.appPage = appPage;
		this.workPool = workPool;
		this.rs = rs;
		this.updateRsPrereqs = updateRsPrereqs;
		this.builtOnApp = builtOnApp;
		this.builtOnVersion = builtOnVersion;
	}

	@Override
	public String getMilestone() {		
		return "*** Preparing case types to clone ***";
	}

	@Override
	public String getActivityName() {
		return "pxCloneCaseTypes";
	}
	
	@Override
	public void prepare() {
		
		// A failed case type ends the step here, so the application is not queued and
		// prerequisites are left untouched.
		if (!prepareEachCaseType()) {
			return;
		}

		addApplicationToGenerationQueue();

		handlePreReqs();	
	}

	/**
	 * The work pool is checked before the ruleset, so only the first blank one is reported. Each
	 * message is a tab-separated message key, parameter name and activity name.
	 */
	@Override
	public boolean shouldPrepareObject() {

		String msg = "";
		
		if (StringUtils.isBlank(this.workPool)) {
			
			msg = "pyNewAppAPI-ParamBlank\tWorkPoolName\tpxCloneCaseTypes";
		}
		else if (StringUtils.isBlank(this.rs)) {
			
			msg = "pyNewAppAPI-ParamBlank\tRuleSetName\tpxCloneCaseTypes";
		}
		
		if (!"".equals(msg)) {
			this.configPage.addMessage(msg);
			return false;
		}
		
		// With both parameters filled in, a missing containing page skips the object and adds no
		// message.
		return this.containingPage != null;
	}

	/**
	 * Rows are read by 1-based index up to size, and rows with an empty pyClassName are skipped.
	 * The first case type that fails returns false and leaves later rows unprocessed. An empty
	 * list returns true.
	 */
	boolean prepareEachCaseType() {
		
		ClipboardProperty pxResults = this.containingPage.getProperty("pxResults");
		
		for (int i=1; i<=pxResults.size(); i++) {
			
			ClipboardPage ctPg = pxResults.getPageValue(i);

			String clsName = ctPg.getString("pyClassName");
			
			if (!"".equals(clsName) && !prepareTheCaseType(ctPg, this.appPage, clsName, this.rs, this.workPool)) {
				return false;
			}
		}
		
		return true;
	}
		
	/**
	 * Fills in defaults before handing the values to the factory's case-type preparer. For a row
	 * with pyLabel "Claim" and empty pyWorkTypeName and pyWorkPrefix, the result is workTypeName
	 * "Claim", prefix "C-" and description "Claim case type.".
	 */
	boolean prepareTheCaseType(ClipboardPage ctPg, ClipboardPage appPage, String clsName, String rs, String workPool) {
		
		String desiredClassName = ctPg.getString(".pyClassNameTemp");
		String desiredClassGroup = ctPg.getString(".pyBaseClass");
		String label = ctPg.getString("pyLabel");
		String description = label + " case type.";
		String workTypeName = ctPg.getString("pyWorkTypeName");
		
		workTypeName = "".equals(workTypeName) ? label : workTypeName;
		
		String workPrefix = ctPg.getString("pyWorkPrefix");
		
		// The default prefix is the first character of the work type name plus a hyphen, so
		// "Order" becomes "O-". If the work type name is also empty, the prefix stays empty.
		workPrefix = "".equals(workPrefix) && !"".equals(workTypeName) ? workTypeName.substring(0, 1) + "-" : workPrefix;

		String workIcon = ctPg.getString("pyWorkIcon");
		boolean showInNewWork = ctPg.getBoolean("pyShowInNewWorkMenu");
				
		transaction.getFactory().getCaseType(appPage, clsName, desiredClassName, desiredClassGroup, label, description, workTypeName, workPrefix, workIcon, showInNewWork, rs, workPool).prepareObject();
							
		// Success is read back from the transaction's state after prepareObject, not from a return
		// value.
		return transaction.didPreparationSucceed();
	}
	
	/**
	 * Does nothing without an application page or when the work-type-class queue is empty. An
	 * application already queued under the same pyProductName is not added again.
	 */
	void addApplicationToGenerationQueue() {
		
		if (this.appPage == null || transaction.getQueues().getWorkTypeClasses().size() == 0) {
			return;
		}

		Queue appsToCreate = transaction.getQueues().getApplications();
		
		if (!appsToCreate.isObjectAlreadyPrepared(this.appPage.getString("pyProductName"), "pyProductName")) {
			
			// append creates a new queue entry, and replace fills it with the application page's
			// content.
			appsToCreate.append().replace(this.appPage);
		}
	}	
	
	/**
	 * Each of the three records (source application, target ruleset, target ruleset version) must
	 * open. If any one is missing, the method returns quietly and nothing is changed or queued.
	 */
	void handlePreReqs() {
		
		if (!this.updateRsPrereqs || "".equals(this.builtOnApp) || "".equals(this.builtOnVersion)) {
			return;
		}
		
		ClipboardPage cloningFromAppPage = this.recordMgmtUtils.attemptOpenRecord("Rule-Application", new String[] {this.builtOnApp, this.builtOnVersion});

		if (cloningFromAppPage == null) {			
			return;
		}
		
		ClipboardPage appToCloneToRsPg = this.recordMgmtUtils.attemptOpenRecord("Rule-RuleSet-Name", new String[] {this.rs});

		if (appToCloneToRsPg == null) {
			return;
		}
		
		String rsv = this.utils.getRulesetUtils().getRuleSetVersion(aTools, this.rs, true, true);

		// An empty version lookup falls back to "01-01-01", and that version record is the one
		// opened next.
		rsv = "".equals(rsv) ? "01-01-01" : rsv;
		
		ClipboardPage appToCloneToRsvPg = this.recordMgmtUtils.attemptOpenRecord("Rule-RuleSet-Version", new String[] {this.rs, rsv});	
		
		if (appToCloneToRsvPg == null) {
			return;
		}
		
		updateRsPreReqs(cloningFromAppPage, appToCloneToRsPg, appToCloneToRsvPg);
	}
	
	/**
	 * Walks the source application's ruleset list, inserting each non-branch ruleset as a
	 * prerequisite on the target version page. Insertion positions start at 1 and keep the source
	 * order. Skipped branch entries take no position, so for [A:01, X_Branch_1, B:02] A is
	 * inserted at 1 and B at 2.
	 */
	void updateRsPreReqs(ClipboardPage cloningFromAppPage, ClipboardPage appToCloneToRsPg, ClipboardPage appToCloneToRsvPg) {
		
		ClipboardProperty pyRuleSetList = cloningFromAppPage.getProperty(".pyRuleSetList");
		
		Iterator iterator = pyRuleSetList.iterator();
		
		int indexForInsert = 1;
		
		while (iterator.hasNext()) {

			String currRs = ((ClipboardProperty) iterator.next()).getStringValue();			
			
			if (currRs.contains("_Branch_")) {

				continue;
			}
						
			// Drops everything from the first colon, so "MyRS:01-01" becomes "MyRS".
			currRs = this.utils.whatComesBeforeFirst(currRs, ':');			
			ParameterPage params  = this.utils.getNewParameterPage();
			
			params.putString("RuleSet", currRs);
			// Each prerequisite gets the version reported by the ruleset utilities for that
			// ruleset name.
			params.putString("Version", this.utils.getRulesetUtils().getRuleSetVersion(aTools, currRs, true, true));
			params.putString("IndexForInsert", String.valueOf(indexForInsert));
			this.utils.callActivity(appToCloneToRsvPg, "pzInsertRulesetPrerequisite", params);
			
			indexForInsert++;
		}

		Queue rsToCreate = this.queues.getRulesets();
		
		// Both queues are checked by pyRuleSetName, so a ruleset already queued is not queued
		// twice.
		if (!rsToCreate.isObjectAlreadyPrepared(this.rs, "pyRuleSetName")) {
			
			// These two flags are set on the ruleset page before it is copied into the queue.
			appToCloneToRsPg.putString(".pyAppBasedValidation", "false");
			appToCloneToRsPg.putString(".pyUpdateRSToABV", "true");			
			rsToCreate.append().replace(appToCloneToRsPg);
		}
		
		Queue rsvToCreate = this.queues.getRulesetVersions();
		
		// The version queue is also keyed on the ruleset name alone, so at most one version per
		// ruleset name is added here.
		if (!rsvToCreate.isObjectAlreadyPrepared(this.rs, "pyRuleSetName")) {
			
			rsvToCreate.append().replace(appToCloneToRsvPg);
		}
	}
}
