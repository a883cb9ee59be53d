/*
 * Sets the wizard values on the object page by layer. A framework layer turns the graph on and
 * sets three template image names, each paired with a restore flag set to true. Any other layer
 * only turns the graph off.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.application;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * This class sets the wizard configurations.
 *
 */
public class WizardConfig extends ConfigurationSet
{
    
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    private final boolean isFwLayer;
    
    public WizardConfig(final PrepareObject object, final boolean isFwLayer)
    {
        super(object);
        
        this.isFwLayer = isFwLayer;
    }

    @Override
    public void setValuesForConfiguration()
    {
        // The image properties are written only in the framework branch. The other branch does not
        // clear any existing values.
        if (this.isFwLayer)
        {
            this.objectPage.putString("pyUseGraph", "true");
            // Each image name is followed by its own restore flag, so adding an image means adding
            // both properties.
            this.objectPage.putString("pyAppTemplateLabelImage", "AppTemplateLabel.png");
            this.objectPage.putString("pyRestoreAppTemplateLabelImage", "true");
            this.objectPage.putString("pyAppTemplateDescriptionImage", "AppTemplateDescription.png");
            this.objectPage.putString("pyRestoreAppTemplateDescriptionImage", "true");
            this.objectPage.putString("pyAppTemplateBadgeImage", "AppTemplateBadge.png");
            this.objectPage.putString("pyRestoreAppTemplateBadgeImage", "true");
        }
        else
        {
            this.objectPage.putString("pyUseGraph", "false");
        }
    }
    
}
