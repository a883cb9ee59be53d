/*
 * For implementation builds only, flags the division layer for creation and writes the division
 * layer and data class names, made by appending the division layer class setting to the org root
 * class.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * <p>
 * Set the div layer page with required class structure.
 * </p>
 */
public class SetDivClassStructure extends PrepareObject
{
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public SetDivClassStructure(INewApplicationTransaction transaction)
	{
		super(transaction);
	}
	
	@Override
	public String getMilestone()
	{
		return "*** Setting div layer class names ***"; //$NON-NLS-1$
	}

	@Override
	public void prepare()
	{
		configPage.putString(".pyCreateDivisionClassLayer", "true");						//$NON-NLS-1$ //$NON-NLS-2$
		String orgRootClass = defaults.getOrgRootClass();
		boolean endsWithDash = orgRootClass.endsWith("-");								//$NON-NLS-1$
		
		// A dash is added only when the root lacks one: "Acme" or "Acme-" with "Sales" both give
		// "Acme-Sales", and the data class "Acme-Sales-Data".
		String divLayerClass = endsWithDash ? orgRootClass + advancedSettings.getDivLayerClass() : orgRootClass + "-" + advancedSettings.getDivLayerClass(); //$NON-NLS-1$ //$NON-NLS-2$
		configPage.putString("pyDivisionLayerClass", divLayerClass);					//$NON-NLS-1$
		configPage.putString("pyDivisionDataClass", divLayerClass + "-Data");			//$NON-NLS-1$ //$NON-NLS-2$		
	}
	
	@Override
	public boolean shouldPrepareObject()
	{
		// True only for implementation builds.
		return defaults.isBuildingImpl();
	}
}
