/*
 * Works out the org layer, application layer and class group names in the constructor, taking
 * advanced settings first and falling back to values from defaults. prepare then builds the org
 * class structure, then either the framework or the implementation structure, and finally looks up
 * the built-on application's UI pages and link classes and writes them onto the config page.
 * Because the constructor reads defaults, the organization, application and built-on names must
 * already be set when this object is created.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * <p>
 * Prepares/generates the class structure for the new application.
 * </p>
 */
public class SetClassStructure extends PrepareObject
{
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
	private final String orgLayer, appLayer, classGroup;
	private final String builtOnApp, builtOnAppVersion;
	
	public SetClassStructure(INewApplicationTransaction transaction)
	{
		super(transaction);
		
		String orgClassLayer = advancedSettings.getOrgLayerClass();
		// A blank org layer setting falls back to utils.whatComesBeforeFirst applied to the
		// organization name and '.'.
		orgClassLayer = StringUtils.isBlank(orgClassLayer) ? utils.whatComesBeforeFirst(defaults.getOrganizationName(), '.') : orgClassLayer;
		orgLayer = orgClassLayer;
		
		String appLayerClass = advancedSettings.getAppLayerClass();
		appLayerClass = StringUtils.isBlank(appLayerClass) ? defaults.getApplicationName() : appLayerClass;
		appLayer = appLayerClass;
		
		String classGroupName = advancedSettings.getClassGroupName();
		classGroupName = StringUtils.isBlank(classGroupName) ? "Work" : classGroupName; //$NON-NLS-1$
		classGroup = classGroupName;
		
		builtOnApp = defaults.getBuiltOnApplicationName();
		builtOnAppVersion = defaults.getBuiltOnApplicationVersion();
	}
	
	@Override
	public String getMilestone()
	{
		return "*** Setting class structure ***"; //$NON-NLS-1$
	}

	@Override
	public String getActivityName()
	{
		return "pxSetClassStructure"; //$NON-NLS-1$
	}

	@Override
	public void prepare()
	{
		// Runs first because the framework and implementation steps build their class names from
		// the org root and FW classes.
		transaction.getFactory().getOrgClassStructure(orgLayer).prepareObject();
		
		if (defaults.isBuildingFramework())
			transaction.getFactory().getFrameworkClassStructure(appLayer, classGroup).prepareObject();
		else
			transaction.getFactory().getImplementationClassStructure(appLayer, classGroup).prepareObject();
		
		setBuiltOnUIPageClass();
		setBuiltOnLinkClass();
	}
	
	private void setBuiltOnUIPageClass()
	{
		ParameterPage params = utils.getNewParameterPage();
		params.putString("AppName", builtOnApp); //$NON-NLS-1$
		params.putString("AppVersion", builtOnAppVersion); //$NON-NLS-1$
		// The activity's returned parameter page replaces params, and UIPagesClassName is read
		// from it.
		params = utils.callActivity(configPage, "pxGetUIPagesClassFromApp", params); //$NON-NLS-1$
		
		configPage.putString("pyBuiltOnAppUIPagesClass", params.getString("UIPagesClassName"));  //$NON-NLS-1$//$NON-NLS-2$
	}
	
	private void setBuiltOnLinkClass()
	{
		ParameterPage params = utils.getNewParameterPage();
		params.putString("AppName", builtOnApp); //$NON-NLS-1$
		params.putString("AppVersion", builtOnAppVersion); //$NON-NLS-1$
		ClipboardPage appPage = aTools.findPage("D_Application", params); //$NON-NLS-1$

		params.putString("ValidateClassExists", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		// Runs against the built-on application's D_Application page rather than the config page;
		// ValidateClassExists is added only after that lookup.
		params = utils.callActivity(appPage, "pzGetLinkClassFromApp", params); //$NON-NLS-1$
		
		configPage.putString("pyBuiltOnAppLinkClass", params.getString("LinkClassName"));  //$NON-NLS-1$//$NON-NLS-2$
	}
}
