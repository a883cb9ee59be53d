/*
 * Writes an operator's organization, division and unit onto the inherited objectPage, and replaces
 * the work group list when a work group is given. The constructor only stores the values, and
 * setValuesForConfiguration does all the writing.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.organization;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Sets the operator's organization, division, unit and work group.
 */
public class OperatorWorkConfig extends ConfigurationSet {
    
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    private final String org;
    private final String div;
    private final String unit;
    private final String workGroup;

    public OperatorWorkConfig(PrepareObject threadParam, String org, String div, String unit, String workGroup) {
        super(threadParam);
        this.org = org;
        this.div = div;
        this.unit = unit;
        this.workGroup = workGroup;
    }

    @Override
    public void setValuesForConfiguration() {

        // These three are written every time, so blank or null inputs overwrite whatever the page
        // already holds.
        objectPage.putString("pyOrganization", org);
        objectPage.putString("pyOrgDivision", div);
        objectPage.putString("pyOrgUnit", unit);
        // A blank work group leaves the existing list and pyWorkGroup untouched. Otherwise the
        // list is removed first, so getPageValue(-1) creates its only entry.
        if (StringUtils.isNotBlank(workGroup)) {
            // clear the existing work group list
            objectPage.remove(".pyWorkGroupList");

            // append a new entry
            ClipboardPage workGroupPg =  objectPage.getProperty(".pyWorkGroupList").getPageValue(-1);
            workGroupPg.putString( ".pyWorkGroupName", workGroup);
            workGroupPg.putString( ".pyRadioButtonAG", "true");
            // This mirrors the single list entry, keeping both values the same.
            objectPage.putString(".pyWorkGroup", workGroup);
        }


    }

}
