/*
 * When building an implementation with a division layer, flags the unit layer for creation and
 * writes the unit layer and data classes under the division layer class.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * <p>
 * Set the unit layer page with required class structure.
 * </p>
 */
public class SetUnitClassStructure extends PrepareObject
{
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public SetUnitClassStructure(INewApplicationTransaction transaction)
	{
		super(transaction);
	}
	
	@Override
	public String getMilestone()
	{
		return "*** Setting unit layer class names ***"; //$NON-NLS-1$
	}

	@Override
	public void prepare()
	{
		configPage.putString(".pyCreateUnitClassLayer", "true");						//$NON-NLS-1$ //$NON-NLS-2$
		// A dash is always inserted: division class "Acme-Sales" and unit setting "East" give
		// "Acme-Sales-East" and "Acme-Sales-East-Data".
		String unitLayerClass = defaults.getDivLayerClass() + "-" + advancedSettings.getUnitLayerClass(); //$NON-NLS-1$
		configPage.putString("pyUnitLayerClass", unitLayerClass);						//$NON-NLS-1$
		configPage.putString("pyUnitDataClass", unitLayerClass + "-Data");				//$NON-NLS-1$ //$NON-NLS-2$		
	}
	
	@Override
	public boolean shouldPrepareObject()
	{
		// The division layer is required because the unit class is built from it.
		return defaults.isBuildingImpl() && defaults.isBuildingDivisionLayer();
	}
}
