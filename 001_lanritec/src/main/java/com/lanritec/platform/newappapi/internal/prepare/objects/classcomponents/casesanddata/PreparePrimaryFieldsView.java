/*
 * Copies the pyPrimaryFields view of an existing class into a queued page for a new class and
 * ruleset. prepare opens the Rule-UI-View record keyed by the original class and the view name; if
 * it is missing, nothing is queued. Otherwise the copy is appended to the primary-fields-view
 * queue and stripped through removePropertiesForSaveAs. Its class references are then rewritten to
 * the desired class through a library runtime function, and it gets the ruleset and version
 * "01-01-01". shouldPrepareObject reports the first blank of original class, desired class and
 * ruleset.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import org.apache.commons.lang.StringUtils;

public class PreparePrimaryFieldsView extends PrepareObject {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	private final String originalClass;
	private final String desiredClass;
	private final String ruleset;
	
	public PreparePrimaryFieldsView(INewApplicationTransaction transaction, String originalClass, String desiredClass, String ruleset) {
		
		super(transaction);
		this.originalClass = originalClass;
		this.desiredClass = desiredClass;		
		this.ruleset = ruleset;		
	}

	@Override
	public String getMilestone() {
		return String.format("Preparing primary field view for : %s cloned from : %s", this.desiredClass, this.originalClass);
	}
	
	@Override
	public String getKey() {
		return "pyPrimaryFields";
	}
	
	@Override
	public String getType() {
		return "Rule-UI-View";
	}

	@Override
	public void prepare() {
		
		// The view is looked up by two key parts: the original class and the fixed view name
		// "pyPrimaryFields".
		ClipboardPage primaryFieldViewPg = this.recordMgmtUtils.attemptOpenRecord(getType(), new String[] {this.originalClass, "pyPrimaryFields"});

		if (primaryFieldViewPg == null) {			
			// Without a source view, preparedPage stays unassigned and the queue is unchanged.
			return;
		}
		
		this.preparedPage = this.transaction.getQueues().getPrimaryFieldsViews().append();
		this.preparedPage.replace(primaryFieldViewPg);
		
		this.utils.removePropertiesForSaveAs(this.preparedPage);
		
		// The function is named with its parameter types, so the argument array must be the page
		// followed by the desired class name, in that order.
		this.aTools.invokeLibraryRuntime("pega_processarchitect_utilities", "pzUpdateClassRefOnPrimaryFieldsView--(ClipboardPage,String)", new Object[] {this.preparedPage, this.desiredClass});
		
		// Ruleset and version are set after the class references are rewritten.
		this.preparedPage.putString("pyRuleSet", this.ruleset);
		this.preparedPage.putString("pyRuleSetVersion", "01-01-01");
	}

	/**
	 * The checks run in order and stop at the first blank parameter, adding one message and
	 * returning false.
	 */
	@Override
	public boolean shouldPrepareObject() {
		
		String msg = "";
		
		if (StringUtils.isBlank(this.originalClass)) {
			
			msg = "pyNewAppAPI-ParamBlank\tOriginalClass\tPrimaryFieldView";
		}
		else if (StringUtils.isBlank(this.desiredClass)) {
			
			msg = "pyNewAppAPI-ParamBlank\tDesiredClass\tPrimaryFieldView";
		}
		else if (StringUtils.isBlank(this.ruleset)) {
			
			msg = "pyNewAppAPI-ParamBlank\tRuleset\tPrimaryFieldView";
		}
		else {
			return true;
		}
		
		this.configPage.addMessage(msg);
		
		return false;
	}
}
