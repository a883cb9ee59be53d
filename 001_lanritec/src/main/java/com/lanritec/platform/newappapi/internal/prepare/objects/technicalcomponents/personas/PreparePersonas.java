/*
 * Drives persona preparation for the new application. It runs the pzPersonas report on
 * Rule-Persona for the built-on application name and version. If the report returns any rows, they
 * are cloned, then the temporary list page is removed and default personas are prepared. The order
 * matters because the default-persona step skips access groups that queued personas already
 * reference, so cloning must come first. shouldPrepareObject requires a non-blank built-on name
 * and version.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.personas;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PreparePersonas extends PrepareObject {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Field initializers run after super(transaction) returns, so these read defaults in the state
	 * the parent constructor leaves it.
	 */
	private final String builtOnAppName = defaults.getBuiltOnApplicationName();
	private final String builtOnAppVersion = defaults.getBuiltOnApplicationVersion();

	public PreparePersonas(INewApplicationTransaction transaction) {
		super(transaction);
	}

	@Override
	public String getMilestone(){
		return "*** Preparing personas ***";
	}

	@Override
	public void prepare() {
		ClipboardPage builtOnPersonas = getBuiltOnPersonas();
		ClipboardProperty personaResults = builtOnPersonas.getProperty("pxResults");

		// With zero rows, the cloning step is skipped entirely.
		if(personaResults.size() > 0){
			transaction.getFactory()
			.getClonedPersonas(personaResults).prepareObject();
		}
		// The list page is removed whether or not it held results, and before default personas are
		// prepared.
		builtOnPersonas.removeFromClipboard();

		transaction.getFactory().getDefaultPersonas().prepareObject();
	}

	@Override
	public boolean shouldPrepareObject() {
		String msg = "";

		if(StringUtils.isBlank(builtOnAppName)){
			msg = "pyNewAppAPI-ParamBlank\tbuiltOnAppName\t";
			msg += "PreparePersonas";
		} else if(StringUtils.isBlank(builtOnAppVersion)){
			msg = "pyNewAppAPI-ParamBlank\tbuiltOnAppVersion\t";
			msg += "PreparePersonas";
		}

		if(!"".equals(msg)){
			configPage.addMessage(msg);
			return false;
		}
		return true;
	}

	ClipboardPage getBuiltOnPersonas(){
		// This page serves only as the step page for the report activity.
		ClipboardPage tempReportPg = aTools.createPage("Rule-Obj-Report-Definition", "");
		// The page name "personaList" must match the pyPageName parameter below, because that is
		// the page the activity fills.
		ClipboardPage personaList = aTools.createPage("Code-Pega-List", "personaList");
		ParameterPage params = utils.getNewParameterPage();
		params.putString("pyReportName", "pzPersonas");
		params.putString("pyReportClass", "Rule-Persona");
		params.putString("pyPageName", "personaList");
		params.putString("appName", builtOnAppName);
		params.putString("appVersion", builtOnAppVersion);

		// The report activity fills the "personaList" page created above
		utils.callActivity(tempReportPg, "pxRetrieveReportData", params);
		return personaList;
	}
}
