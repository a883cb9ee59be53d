/*
 * Sets the content security policy mode to report and clears the policy name on the object page.
 * The constructor takes only the object, so every application gets the same two values.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.application;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * This class sets the integration security configurations.
 *
 */
public class IntegrationSecurityConfig extends ConfigurationSet
{
    
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    public IntegrationSecurityConfig(final PrepareObject object)
    {
        super(object);
    }
    
    @Override
    public void setValuesForConfiguration()
    {
        this.objectPage.putString("pyContentSecurityPolicyMode", "report");
        this.objectPage.putString("pyContentSecurityPolicyName", "");
    }
    
    
}
