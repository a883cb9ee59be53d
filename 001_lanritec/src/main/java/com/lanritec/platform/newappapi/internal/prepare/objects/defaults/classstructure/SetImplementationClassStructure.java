/*
 * Builds the implementation layer class names. The constructor decides from the division and unit
 * layer settings whether those layers are built; prepare runs their sub-steps and then places the
 * application layer under the deepest layer present: unit, else division, else the org root class.
 * The data, class group, UIPages and Link classes are all derived from that application layer
 * class.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * <p>
 * Set the implementation layer page with required class structure.
 * </p>
 */
public class SetImplementationClassStructure extends PrepareObject
{
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
	
	private boolean buildingDiv;
	private boolean buildingUnit;
	private String appLayer, classGroup;
	
	public SetImplementationClassStructure(INewApplicationTransaction transaction, String appLayer, String classGroup)
	{
		super(transaction);
		
		this.appLayer = appLayer;
		this.classGroup = classGroup;
		// A non-blank layer class setting turns that layer on.
		buildingDiv = StringUtils.isNotBlank(advancedSettings.getDivLayerClass());
		buildingUnit = StringUtils.isNotBlank(advancedSettings.getUnitLayerClass());
	}
	
	@Override
	public String getMilestone()
	{
		return "*** Setting implementation layer class names ***"; //$NON-NLS-1$
	}
	
	@Override
	public void prepare()
	{
		// Division goes first because the unit layer class is built from the division layer class.
		if (buildingDiv)
			transaction.getFactory().getDivClassStructure().prepareObject();
		
		if (buildingUnit)
			transaction.getFactory().getUnitClassStructure().prepareObject();
		
		setImplementationClasses();
	}
	
	void setImplementationClasses()
	{
		String appLayerClass;
		
		// Example: unit class "Acme-Sales-East" and layer "Claims" give "Acme-Sales-East-Claims"
		// and data class "Acme-Sales-East-Claims-Data".
		if (buildingUnit)
			appLayerClass = defaults.getUnitLayerClass() + "-" + appLayer; //$NON-NLS-1$
		else if (buildingDiv)
			appLayerClass = defaults.getDivLayerClass() + "-" + appLayer; //$NON-NLS-1$
		else
		{
			String orgRootClass = defaults.getOrgRootClass();
			boolean endsWithDash = orgRootClass.endsWith("-");								//$NON-NLS-1$
			// Org root "Acme-" or "Acme" gives "Acme-Claims".
			appLayerClass = endsWithDash ? orgRootClass + appLayer : orgRootClass + "-" + appLayer; //$NON-NLS-1$
		}
		
		configPage.putString("pyAppLayerClass", appLayerClass); //$NON-NLS-1$
		configPage.putString("pyAppDataClass", appLayerClass + "-Data"); //$NON-NLS-1$ //$NON-NLS-2$
		configPage.putString("pyAppClassGroup", appLayerClass + "-" + classGroup); //$NON-NLS-1$ //$NON-NLS-2$
		configPage.putString("pyAppUIPagesClass", appLayerClass + "-UIPages"); //$NON-NLS-1$ //$NON-NLS-2$
		configPage.putString("pyAppLinkClass", appLayerClass + "-Link"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
}
