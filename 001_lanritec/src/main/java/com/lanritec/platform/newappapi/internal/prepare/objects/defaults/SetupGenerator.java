package com.lanritec.platform.newappapi.internal.prepare.objects.defaults;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * <p>
 * Prepares/generates the setup generator to allow the auto-generation to occur, reconfigured with the specified parameters.
 * </p>
 */
public class SetupGenerator extends PrepareObject
{
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
	/**
	 * Passed unchanged to the pxSetupGenerator activity, which runs against the config page.
	 */
	private final ParameterPage params;
	
	public SetupGenerator(INewApplicationTransaction transaction, ParameterPage params)
	{
		super(transaction);
		this.params = params;
	}
	
	@Override
	public String getMilestone()
	{
		return "*** Setting up generation page ***"; //$NON-NLS-1$
	}

	@Override
	public String getActivityName()
	{
		return "pxSetupGenerator"; //$NON-NLS-1$
	}

	@Override
	public void prepare()
	{
		// The activity called is whatever getActivityName returns, so renaming that changes the
		// activity run.
		utils.callActivity(configPage, getActivityName(), params);
	}
}
