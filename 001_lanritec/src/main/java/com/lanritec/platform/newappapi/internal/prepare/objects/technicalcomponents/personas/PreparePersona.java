/*
 * Builds one new persona entry from explicit values and appends it to the personas queue. The
 * constructor fixes every value up front. The persona name is made unique against pyPurpose in the
 * queue. Label and description fall back to that resolved name, the ruleset falls back to the
 * implementation or framework ruleset chosen by the defaults, and the version falls back to
 * "01-01-01". prepare only writes these values, plus an avatar taken from the D_pzPersonaAvatars
 * data page.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.personas;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PreparePersona extends PrepareObject {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String personaName;
	private final String refAccessGroup;
	private final String defaultChannel;
	private final String personaLabel;
	private final String personaDescription;
	private final String rs;
	private final String rsv;

	public PreparePersona(INewApplicationTransaction transaction, 
			String personaName, 
			String refAccessGroup, 
			String defaultChannel) {
		// Passes "" for label, description, ruleset and version, so all four take their defaults.
		this(transaction, personaName, refAccessGroup, defaultChannel, "", "", "", "");
	}
	
	public PreparePersona(INewApplicationTransaction transaction, 
			String personaName, 
			String refAccessGroup, 
			String defaultChannel,
			String personaLabel,
			String personaDescription,
			String rs,
			String rsv) {
		super(transaction);
		this.refAccessGroup = refAccessGroup;
		// The unique name is resolved here rather than in prepare, so getMilestone, getKey and the
		// queued page all use the same name.
		this.personaName = transaction.getQueues().getPersonas().getUniqueName(personaName,"pyPurpose");
		this.defaultChannel = defaultChannel;
		// Only an exact "" triggers a fallback. For example, label "" with resolved name "Users"
		// gives "Users", while a null label stays null because "".equals(null) is false.
		this.personaLabel =  "".equals(personaLabel) ? this.personaName : personaLabel;
		this.personaDescription =  "".equals(personaDescription) ? this.personaName : personaDescription;
		String defaultRuleSet = defaults.isBuildingImpl() ? defaults.getImplRsName() : defaults.getFwRsName();
		this.rs =  "".equals(rs) ? defaultRuleSet : rs;
		this.rsv =  "".equals(rsv) ? "01-01-01" : rsv;
	}

	@Override
	public String getMilestone(){
		return String.format("Preparing persona: %s for access group: %s",personaName,refAccessGroup);
	}

	@Override
	public String getKey() {
		return personaName;
	}

	@Override
	public String getType() {
		return "Rule-Persona";
	}

	@Override
	public void prepare() {
		preparedPage = transaction.getQueues().getPersonas().append(aTools);
		preparedPage.putString("pyPurpose",personaName);
		preparedPage.putString("pyAccessGroup",refAccessGroup);
		preparedPage.putString("pyDefaultChannel", defaultChannel);
		preparedPage.putString("pyLabel", personaLabel);
		preparedPage.putString("pyDescription", personaDescription);
		preparedPage.putString("pyRuleSet", rs);
		preparedPage.putString("pyRuleSetVersion", rsv);
		// Uses pyTextValue(1) from the first result page, so every persona prepared while that
		// list is unchanged gets the same avatar.
		String avatar = aTools.findPage("D_pzPersonaAvatars").getProperty("pxResults").getPageValue(1).
				getString("pyTextValue(1)");
		preparedPage.putString("pyAvatar", avatar);
	}

	@Override
	public boolean shouldPrepareObject() {
		String msg = "";
		// Only the name and access group are validated; an empty or null default channel is
		// written as given.
		if(StringUtils.isBlank(personaName)){
			msg = "pyNewAppAPI-ParamBlank\tpersonaName\t";
			msg += "PreparePersona";
		} else if(StringUtils.isBlank(refAccessGroup)){
			msg = "pyNewAppAPI-ParamBlank\trefAccessGroup\t";
			msg += "PreparePersona";
		} 

		if(!msg.isEmpty()){
			configPage.addMessage(msg);
			return false;
		}
		return true;
	}
}
