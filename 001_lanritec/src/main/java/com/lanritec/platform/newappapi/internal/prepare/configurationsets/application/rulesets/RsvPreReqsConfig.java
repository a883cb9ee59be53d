/*
 * Rebuilds the pyRequiresRuleSetVersion prerequisites of a ruleset, chosen by the layer type
 * string. Org, Div and Unit require the organization integration ruleset, or Pega-ProcessCommander
 * when that name is empty. Fw and Impl add the built-on application prerequisites through the
 * transaction's configuration page. Impl also adds the division, unit and organization rulesets
 * unless they are already among the dependencies.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.rulesets;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * This class sets the ruleset version prereqs for a specific ruleset layer
 *
 */
public class RsvPreReqsConfig extends ConfigurationSet
{
    
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String type;
    
    public RsvPreReqsConfig(final PrepareObject object, final String type)
    {
        super(object);
        this.type = type;
    }

    @Override
    public void setValuesForConfiguration()
    {
        // Removing the property first means the appends below start from an empty list instead of
        // adding to old entries. A type that matches no case leaves the list empty, and a null
        // type throws NullPointerException at the switch.
        this.objectPage.remove("pyRequiresRuleSetVersion");
        final ClipboardProperty pyReqRsv = this.objectPage.getProperty("pyRequiresRuleSetVersion");

        switch(this.type)
        {
            // The three cases fall through, so organization, division and unit rulesets share the
            // same prerequisite rule.
            case "Org":
            case "Div":
            case "Unit":

                final String orgIntRs = this.defaults.getOrgIntRsName();
                if (!"".equals(orgIntRs))
                {
                    this.utils.appendRsPrereq(pyReqRsv, orgIntRs, true);
                }
                else
                {
                    this.utils.appendRsPrereq(pyReqRsv, "Pega-ProcessCommander", true);
                }
                break;
            case "Fw":

                // This writes to the transaction's configuration page rather than to objectPage,
                // and it does not use the pyReqRsv property fetched above.
                this.utils.addBuiltOnAppPrerequisites(this.transaction.getConfigurationPage(), 
                        this.defaults.getBuiltOnApplicationName(), 
                        this.defaults.getBuiltOnApplicationVersion());
                break;
            case "Impl":

                this.utils.addBuiltOnAppPrerequisites(this.transaction.getConfigurationPage(), 
                        this.defaults.getBuiltOnApplicationName(), 
                        this.defaults.getBuiltOnApplicationVersion());
                
                if (this.defaults.isBuildingDivisionLayer())
                {
                    this.utils.addRsPreReqIfNotInDependencies(this.objectPage, this.defaults.getDivRsName());
                    
                    // The unit ruleset is checked only inside the division branch, which matches
                    // how the implementation layer is built.
                    if (this.defaults.isBuildingUnitLayer())
                    {
                        this.utils.addRsPreReqIfNotInDependencies(this.objectPage, this.defaults.getUnitRsName());
                    }
                }
                
                
                this.utils.addRsPreReqIfNotInDependencies(this.objectPage, this.defaults.getOrgRsName());
                break;
        }
    }
    
    
}
