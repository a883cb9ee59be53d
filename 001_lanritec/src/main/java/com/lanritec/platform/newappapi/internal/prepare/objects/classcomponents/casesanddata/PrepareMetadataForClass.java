/*
 * Copies the class metadata record of an existing class into a queued page retargeted at a new
 * class and ruleset. prepare opens the Rule-ClassMetadata record keyed by the original class; if
 * none exists, nothing is queued. Otherwise the copy is appended to the metadata queue, stripped
 * through removePropertiesForSaveAs, and given the desired class name, the ruleset and version
 * "01-01-01". shouldPrepareObject checks the original class, desired class and ruleset in that
 * order and reports the first blank one.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import org.apache.commons.lang.StringUtils;

public class PrepareMetadataForClass extends PrepareObject {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	private final String originalClass;
	private final String desiredClass;
	private final String ruleset;
	
	/**
	 * Constructor for PrepareMetadataForClass class
	 */
	public PrepareMetadataForClass(INewApplicationTransaction transaction, String originalClass, String desiredClass, String ruleset) {
		
		super(transaction);		
		this.originalClass = originalClass;
		this.desiredClass = desiredClass;		
		this.ruleset = ruleset;
	}

	@Override
	public String getMilestone() {
		return String.format("Preparing class metadata for : %s cloned from : %s", this.desiredClass, this.originalClass);
	}
	
	@Override
	public String getKey() {
		// Returns the literal property name "pyClassName", not the desired class value.
		return "pyClassName";
	}
	
	@Override
	public String getType() {
		return "Rule-ClassMetadata";
	}

	@Override
	public void prepare() {
		
		ClipboardPage classMetadataForAppPg = this.recordMgmtUtils.attemptOpenRecord(getType(), new String[] {this.originalClass});

		// With no source record, preparedPage is left unassigned and nothing is queued.
		if (classMetadataForAppPg == null) {			
			return;
		}
		
		this.preparedPage = this.transaction.getQueues().getMetadataForClassObjects().append();		
		this.preparedPage.replace(classMetadataForAppPg);
		
		// Class name, ruleset and version are written after the strip, so they are present on the
		// queued page whatever the strip removes.
		this.utils.removePropertiesForSaveAs(this.preparedPage);
		
		this.preparedPage.putString("pyClassName", this.desiredClass);
		this.preparedPage.putString("pyRuleSet", this.ruleset);
		this.preparedPage.putString("pyRuleSetVersion", "01-01-01");
	}

	/**
	 * Exactly one message is added for the first blank parameter; when all three are filled in,
	 * true is returned without a message.
	 */
	@Override
	public boolean shouldPrepareObject() {
		
		String msg = "";
		
		if (StringUtils.isBlank(this.originalClass)) {
			
			msg = "pyNewAppAPI-ParamBlank\tOriginalClass\tClassMetaDataForApp";
		}
		else if (StringUtils.isBlank(this.desiredClass)) {
			
			msg = "pyNewAppAPI-ParamBlank\tDesiredClass\tClassMetaDataForApp";
		}
		else if (StringUtils.isBlank(this.ruleset)) {
			
			msg = "pyNewAppAPI-ParamBlank\tRuleset\tClassMetaDataForApp";
		}
		else {
			return true;
		}
		
		this.configPage.addMessage(msg);
		
		return false;
	}
}
