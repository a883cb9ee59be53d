/*
 * Queues a default persona for each queued access group matched by findWhen with
 * pzDoesNotHaveWorkSpacePortal, unless some already-queued persona already refers to that group.
 * The set of covered access group names is taken once, before the loop, from the personas queue.
 * For this reason it has to run after cloned personas are queued, and personas added inside the
 * loop do not extend the set. Each new persona takes its name from the access group name and its
 * default channel from the group's pyPortal.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.personas;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrepareDefaultPersonas extends PrepareObject {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public PrepareDefaultPersonas(INewApplicationTransaction transaction) {
		super(transaction);
	}

	@Override
	public String getMilestone(){
		return "*** Preparing default personas for non-workspace access groups ***";
	}

	@Override
	public void prepare() {
		Set<String> accessGroupsWithPersonas = getAccessGroupsWithPersonas();

		Queue accessGroupsToBeCreated = transaction.getQueues().getAccessgroups();
		List<ClipboardPage> nonWorkSpaceAccessGroups = accessGroupsToBeCreated.findWhen(aTools,
				"pzDoesNotHaveWorkSpacePortal");

		for(ClipboardPage nonWorkSpaceAccessGroup : nonWorkSpaceAccessGroups){
			String accessGroupName = nonWorkSpaceAccessGroup.getString("pyAccessGroup");
			// Groups that an already-queued persona references, such as one cloned from the
			// built-on application, are skipped so they do not get a second persona.
			if(accessGroupsWithPersonas.contains(accessGroupName)){
				continue;
			}

			String personaName = utils.whatComesAfterFirst(accessGroupName, ':');
			// When the helper yields a blank result, the whole access group name is used as the
			// persona name.
			personaName = StringUtils.isBlank(personaName) ? accessGroupName : personaName;

			// The name passed here may still be changed by PreparePersona, which makes it unique
			// within the personas queue.
			transaction.getFactory().getPersona(
					personaName,
					accessGroupName,
					nonWorkSpaceAccessGroup.getString("pyPortal")
			).prepareObject();
		}
	}

	/**
	 * Collects the names of the access groups referenced by personas already queued for creation.
	 */
	Set<String> getAccessGroupsWithPersonas(){

		Set<String> accessGroupsWithPersonas = new HashSet<String>();

		Queue personasToBeCreated = transaction.getQueues().getPersonas();
		ClipboardProperty personasList = personasToBeCreated.get();
		// Walks the 1-based page list; the HashSet collapses repeated access group names into one
		// entry.
		for (int i = 1; i <= personasList.size(); i++) {
			ClipboardPage currentPersona = personasList.getPageValue(i);
			accessGroupsWithPersonas.add(currentPersona.getString("pyAccessGroup"));
		}
		return accessGroupsWithPersonas;
	}
}
