/*
 * Picks the framework-layer or application-layer class names from the shared defaults and writes
 * them onto the object page as the application's UI pages, integration, data and link classes. The
 * layer flag is fixed in the constructor, so an instance writes one layer's set every time it
 * runs.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.application;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class CasesAndDataConfig extends ConfigurationSet
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final boolean isFwLayer;

    public CasesAndDataConfig(final PrepareObject object, final boolean isFwLayer)
    {
        super(object);
        this.isFwLayer = isFwLayer;
    }

    @Override
    public void setValuesForConfiguration()
    {
        String uiPageClass;
        String dataClass;
        String linkClass;
        
        // The flag decides which set of default getters is used, and all three names come from
        // that same layer.
        if (this.isFwLayer)
        {
            uiPageClass = this.defaults.getFwUIPageClass();
            dataClass = this.defaults.getFwDataClass();
            linkClass = this.defaults.getFwLinkClass();
        }
        else
        {
            uiPageClass = this.defaults.getAppUIPageClass();
            dataClass = this.defaults.getAppDataClass();
            linkClass = this.defaults.getAppLinkClass();
        }

        this.objectPage.putString(".pyUIPagesClass", uiPageClass);
        // The integration class and the data class both get dataClass, so the two properties
        // always match.
        this.objectPage.putString(".pyIntClassOfApp", dataClass);    
        this.objectPage.putString(".pyDataClassOfApp", dataClass);    
        this.objectPage.putString(".pyLinkClassOfApp", linkClass);    
    }
}
