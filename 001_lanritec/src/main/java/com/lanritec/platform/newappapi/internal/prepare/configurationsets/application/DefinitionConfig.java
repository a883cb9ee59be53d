/*
 * Fills in the application definition on the object page. It records the built-on application as
 * both the flat dependency fields and the first dependency row, picks a skin name that is not yet
 * taken, and copies two flags from the built-on application page. It may also append a UIKit
 * dependency, and it then builds the ruleset list. The layer's own rulesets are written first at
 * index 1, and the organization rulesets are appended after them. If the organization entries were
 * appended to an empty list first, the later write to index 1 would overwrite them.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.application;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class DefinitionConfig extends ConfigurationSet
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ClipboardPage builtOnAppPage;
    private final String builtOnApp;
    private final String builtOnAppVersion;
    private final boolean addUIKit;
    private final boolean isFwLayer;

    public DefinitionConfig(final PrepareObject object, final ClipboardPage builtOnAppPage, final boolean addUIKit, final boolean isFwLayer)
    {
        super(object);
        
        this.builtOnAppPage = builtOnAppPage;
        // Name and version are read once here, so later changes to the built-on page do not reach
        // them. A null page fails in the constructor.
        this.builtOnApp = builtOnAppPage.getString("pyProductName");
        this.builtOnAppVersion = builtOnAppPage.getString("pyProductVersion");
        this.addUIKit = addUIKit;
        this.isFwLayer = isFwLayer;
    }
    
    @Override
    public void setValuesForConfiguration()
    {
        this.objectPage.putString("pyDependsOnName", this.builtOnApp);
        this.objectPage.putString("pyDependsOnVersion", this.builtOnAppVersion);
        this.objectPage.putString(".pyDependsOnList(1).pyAppName", this.builtOnApp);
        this.objectPage.putString(".pyDependsOnList(1).pyAppVersion", this.builtOnAppVersion);
        this.objectPage.putString(".pyDependsOnList(1).pyMode", "Application");
    

        setSkinForApplication();
        
        // Both flags are copied as strings straight from the built-on application page, with no
        // defaulting.
        this.objectPage.putString("pyIsConstellationApp", this.builtOnAppPage.getString("pyIsConstellationApp"));
        this.objectPage.putString("pyThreadPropertiesOnly", this.builtOnAppPage.getString(".pyThreadPropertiesOnly"));

        if (this.addUIKit)
        {
            // APPEND creates a new dependency row, and LAST then targets that same row. These two
            // writes must stay in this order so the version lands next to the UIKit name.
            this.objectPage.putString(".pyDependsOnList(<APPEND>).pyAppName", "UIKit");
            this.objectPage.putString(".pyDependsOnList(<LAST>).pyAppVersion", this.utils.getHighestApplicationVersion("UIKit"));
        }
        
        if (this.isFwLayer)
        {
            addFrameworkRulesets();
        }
        else
        {
            addImplementationRulesets();
        }

        addOrganizationRulesets();
    }
    
    private void addFrameworkRulesets()
    {
        this.objectPage.putString(".pyRuleSetList(1)", this.defaults.getFwRsName() + ":01-01");
    }
    
    private void addImplementationRulesets()
    {
        this.objectPage.putString(".pyRuleSetList(1)", this.defaults.getImplRsName() + ":01-01");
        
        // A unit ruleset is added only when a division ruleset is being built too, and it goes
        // after the implementation and division entries.
        if (this.defaults.isBuildingDivisionLayer())
        {
            this.objectPage.putString(".pyRuleSetList(<APPEND>)", this.defaults.getDivRsName() + ":01-01");
            
            if (this.defaults.isBuildingUnitLayer())
            {
                this.objectPage.putString(".pyRuleSetList(<APPEND>)", this.defaults.getUnitRsName() + ":01-01");
            }
        }
    }
    
    private void addOrganizationRulesets()
    {
        // The version is looked up for the organization ruleset and then passed through
        // whatComesBeforeLast with '-'. If that gives an empty string, the next line falls back to
        // 01-01.
        String highestOrgVersion = this.utils.whatComesBeforeLast(this.utils.getRulesetUtils().getRuleSetVersion(this.aTools, this.defaults.getOrgRsName(), true, true), '-');
        highestOrgVersion = "".equals(highestOrgVersion) ? "01-01" : highestOrgVersion ;
        this.objectPage.putString(".pyRuleSetList(<APPEND>)", this.defaults.getOrgRsName() + ":" + highestOrgVersion);
        
        // The organization integration ruleset is optional. An empty name skips it, so the list
        // then ends with the organization ruleset.
        if (!"".equals(this.defaults.getOrgIntRsName()))
        {
            String highestOrgIntVersion = this.utils.whatComesBeforeLast(this.utils.getRulesetUtils().getRuleSetVersion(this.aTools, this.defaults.getOrgIntRsName(), true, true), '-');
            highestOrgIntVersion = "".equals(highestOrgIntVersion) ? "01-01" : highestOrgIntVersion ;
            this.objectPage.putString(".pyRuleSetList(<APPEND>)", this.defaults.getOrgIntRsName() + ":" + highestOrgIntVersion);
        }
    }

    private void setSkinForApplication()
    {
        //For an app having Unicode characters, the 1st time setting of skin name is AppSkin. If that is also used then adding a unique number to avoid conflicts.
        String newSkinName = this.objectPage.getString("pyProductName");
        if (aTools.getRecordGenerationUtils().doesRuleDescriptionContainUnicode(this.aTools, newSkinName, "Rule-PortalSkin"))
        {
            newSkinName = "AppSkin";
        }
        // The suffix is always added to the initial name and never to an earlier candidate. For
        // example, if AppSkin and AppSkin_1 both exist, the result is AppSkin_2. The loop ends
        // only when a name is free.
        int num = 1;
        String initialSkinName = newSkinName;
        while(recordMgmtUtils.checkRecordExists("Rule-PortalSkin", newSkinName, "", "" )) {
            newSkinName = initialSkinName + "_" + num++ ; 
        }
        this.objectPage.putString("pySkinType", newSkinName);
    }
    
}
