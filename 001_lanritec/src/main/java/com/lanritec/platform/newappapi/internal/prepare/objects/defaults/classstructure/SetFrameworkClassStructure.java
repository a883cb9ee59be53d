/*
 * Writes the framework layer class names, all built from the org FW class joined by a dash to the
 * application layer, with the class group, Data, UIPages and Link classes under it.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * <p>
 * Set the framework layer page with required class structure.
 * </p>
 */
public class SetFrameworkClassStructure extends PrepareObject
{
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
	private String appLayer, classGroup;

	public SetFrameworkClassStructure(INewApplicationTransaction transaction, String appLayer, String classGroup)
	{
		super(transaction);
		
		this.appLayer = appLayer;
		this.classGroup = classGroup;
	}
	
	@Override
	public String getMilestone()
	{
		return "*** Setting framework layer class names ***"; //$NON-NLS-1$
	}
	
	@Override
	public void prepare()
	{
		// A dash is always inserted: org FW class "Acme-FW" and layer "Claims" give
		// "Acme-FW-Claims", class group "Acme-FW-Claims-Work" for group "Work", and
		// "Acme-FW-Claims-Link".
		String fwLayerClass = defaults.getOrgFwClass() + "-" + appLayer; //$NON-NLS-1$
		
		configPage.putString("pyFrameworkLayerClass", fwLayerClass); //$NON-NLS-1$
		configPage.putString("pyFrameworkDataClass", fwLayerClass + "-Data"); //$NON-NLS-1$ //$NON-NLS-2$
		configPage.putString("pyFrameworkClassGroup", fwLayerClass + "-" + classGroup); //$NON-NLS-1$ //$NON-NLS-2$
		configPage.putString("pyFrameworkUIPagesClass", fwLayerClass + "-UIPages"); //$NON-NLS-1$ //$NON-NLS-2$
		configPage.putString("pyFrameworkLinkClass", fwLayerClass + "-Link"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
