/*
 * Clones one existing persona record into the personas queue and points the copy at the access
 * group that was cloned from the persona's own access group. prepare looks up the queued access
 * groups using the persona's pyAccessGroup value and the pyClonedFrom property, and uses only the
 * first match. If nothing matches, nothing is queued. shouldPrepareObject checks the source page
 * and three of its properties in a fixed order and records a message for the first one that fails.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.personas;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import java.util.List;

public class PrepareClonedPersona extends PrepareObject {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * The opened source persona record. It is only read: prepare copies it onto a new queue page
	 * and never writes to it.
	 */
	private final ClipboardPage currentPersonaPage;

	public PrepareClonedPersona(INewApplicationTransaction transaction, ClipboardPage currentPersonaPage) {
		super(transaction);
		this.currentPersonaPage = currentPersonaPage;
	}

	@Override
	public String getMilestone(){
		return String.format("Preparing cloned persona: %s from: %s access group",
				currentPersonaPage.getString("pyPurpose"),
				currentPersonaPage.getString("pyAccessGroup"));
	}

	@Override
	public String getKey() {
		return currentPersonaPage.getString("pyPurpose");
	}

	@Override
	public String getType() {
		return "Rule-Persona";
	}

	@Override
	public void prepare() {
		Queue accessGroupsToBeCreated = transaction.getQueues().getAccessgroups();
		List<ClipboardPage> accessGroupReferencedResults = accessGroupsToBeCreated
				.find(aTools, currentPersonaPage.getString("pyAccessGroup"), "pyClonedFrom");
		// With no matching cloned access group, the method returns before preparedPage is set, so
		// this persona is not cloned at all.
		if(accessGroupReferencedResults.isEmpty()) {
			return; 
		}
		ClipboardPage accessGroupReferenced = accessGroupReferencedResults.get(0);
		String nameOfMatchingAccessGroup = accessGroupReferenced.getString("pyAccessGroup");

		preparedPage = transaction.getQueues().getPersonas().append();
		// Copies the source persona onto the new queue entry first, because the removal and
		// overrides that follow must act on the copy; running them before this step would let the
		// copy bring the values back.
		preparedPage.replace(currentPersonaPage);
		utils.removePropertiesForSaveAs(preparedPage);
		// Replaces the copied access group name so the clone refers to the newly created group
		// rather than the built-on one.
		preparedPage.putString("pyAccessGroup",nameOfMatchingAccessGroup);
		preparedPage.putString("pyRuleSet",defaults.isBuildingImpl() ? defaults.getImplRsName() : defaults.getFwRsName());
		preparedPage.putString("pyRuleSetVersion","01-01-01");
	}

	@Override
	public boolean shouldPrepareObject() {
		String msg = "";

		// The null check must come first because every later check calls getString on the page;
		// only the first failing check's tab-separated message is kept.
		if(currentPersonaPage == null){
			msg = "pyNewAppAPI-ParamBlank\tcurrentPersonaPage\t";
			msg += "PrepareClonedPersona";
		} else if(StringUtils.isBlank(currentPersonaPage.getString("pyPurpose"))){
			msg = "pyNewAppAPI-ParamBlank\tpyPurpose\t";
			msg += "PrepareClonedPersona";
		} else if(StringUtils.isBlank(currentPersonaPage.getString("pyAccessGroup"))){
			msg = "pyNewAppAPI-ParamBlank\tpyAccessGroup\t";
			msg += "PrepareClonedPersona";
		} else if(StringUtils.isBlank(currentPersonaPage.getString("pxInsName"))){
			msg = "pyNewAppAPI-ParamBlank\tpxInsName\t";
			msg += "PrepareClonedPersona";
		}

		// An empty message means every check passed.
		if(!"".equals(msg)){
			configPage.addMessage(msg);
			return false;
		}
		return true;
	}
}
