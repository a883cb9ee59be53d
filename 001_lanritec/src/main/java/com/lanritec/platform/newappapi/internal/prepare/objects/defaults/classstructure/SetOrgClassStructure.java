/*
 * Picks the org root class, which is the organization's top-level class or, when that is empty,
 * the given org layer, and writes it with the org FW and Data classes onto the config page.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.defaults.classstructure;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * <p>
 * Set the org layer page with required class structure.
 * </p>
 */
public class SetOrgClassStructure extends PrepareObject
{
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
	private String orgLayer;

	public SetOrgClassStructure(INewApplicationTransaction transaction, String orgLayer)
	{
		super(transaction);
		this.orgLayer = orgLayer;
	}
	
	@Override
	public String getMilestone()
	{
		return "*** Setting org layer class names ***"; //$NON-NLS-1$
	}

	@Override
	public void prepare()
	{
		String orgRootClass = defaults.getOrganizationTopLevelClass();
		// Only an empty string triggers the fallback.
		if ("".equals(orgRootClass)) //$NON-NLS-1$
			orgRootClass = orgLayer;

		// A dash is added only when needed: root "Acme-" and root "Acme" both give "Acme-FW" and
		// "Acme-Data".
		boolean endsWithDash = orgRootClass.endsWith("-"); //$NON-NLS-1$
		
		configPage.putString("pyOrgRootClass", orgRootClass); //$NON-NLS-1$
		configPage.putString("pyOrgFWClass", endsWithDash ? orgRootClass + "FW" : orgRootClass + "-FW"); //$NON-NLS-1$ //$NON-NLS-2$
		configPage.putString("pyOrgDataClass", endsWithDash ? orgRootClass + "Data" : orgRootClass + "-Data"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
