/*
 * Walks the persona results returned for the built-on application, opens each record by its
 * pzInsKey, and hands the opened page to a cloned-persona preparer obtained from the transaction
 * factory. shouldPrepareObject rejects only a null results property.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.personas;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareClonedPersonas extends PrepareObject {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ClipboardProperty personaResults;

	public PrepareClonedPersonas(INewApplicationTransaction transaction, ClipboardProperty personaResults) {
		super(transaction);
		this.personaResults = personaResults;
	}

	@Override
	public String getMilestone(){
		return "*** Preparing cloned personas ***";
	}

	@Override
	public void prepare() {
		// Clipboard page lists are 1-based, so the loop runs from 1 to size inclusive; for
		// example, size 3 visits pages 1, 2 and 3, and size 0 skips the loop.
		for (int i = 1; i <= personaResults.size(); i++) {
			ClipboardPage personaOpenPage = recordMgmtUtils.attemptOpenRecord(
					personaResults.getPageValue(i).getString("pzInsKey"));
			// Each persona gets its own preparer, so it is validated and queued independently of
			// the others.
			transaction.getFactory().getClonedPersona(personaOpenPage).prepareObject();
		}
	}

	@Override
	public boolean shouldPrepareObject() {
		String msg = "";

		if(personaResults == null){
			msg = "pyNewAppAPI-ParamBlank\tpersonaResults\t";
			msg += "PrepareClonedPersonas";
		}

		if(!"".equals(msg)){
			configPage.addMessage(msg);
			return false;
		}
		return true;
	}
}
