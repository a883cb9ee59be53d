/*
 * Writes an operator's profile values onto the inherited objectPage: user name, e-mail address,
 * primary access group and the list of additional access groups. The constructor only stores the
 * four strings, and every page write happens when setValuesForConfiguration runs.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.organization;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Sets the operator's name, e-mail address and access groups.
 */

public class OperatorProfileConfig extends ConfigurationSet {
    
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    private final String operatorName;
    private final String emailAddress;
    private final String primaryAccessGroup;
    private final String secondaryAccessGroup;

    public OperatorProfileConfig(PrepareObject threadParam, String operatorName, String emailAddress,
            String primaryAccessGroup, String secondaryAccessGroup) {
        super(threadParam);
        this.operatorName = operatorName;
        this.emailAddress = emailAddress;
        this.primaryAccessGroup = primaryAccessGroup;
        this.secondaryAccessGroup = secondaryAccessGroup;

    }


    @Override
    public void setValuesForConfiguration() {
        objectPage.putString(".pyUserName", operatorName);
        objectPage.putString(".pyAddresses(Email).pyEmailAddress", emailAddress);
        // The primary group is stored here and is also added to the additional list below, so it
        // shows up in both places.
        objectPage.putString("pyAccessGroup", primaryAccessGroup);
        // If the first entry is blank it is overwritten at index 1; otherwise the primary group is
        // appended after the existing entries. No duplicate check is made, so a group that is
        // already listed can appear twice.
        if (StringUtils.isBlank(objectPage.getString(".pyAccessGroupsAdditional(1)"))) {
            // create new array entry
            objectPage.putString(".pyAccessGroupsAdditional(1)", primaryAccessGroup);
        } else {
            // append entry to available list
            objectPage.putString(".pyAccessGroupsAdditional(<append>)", primaryAccessGroup);
        }
        // The secondary group is appended only when the part returned by
        // utils.whatComesBeforeFirst for ':' is not blank, and the whole string, not that part, is
        // stored.
        if (StringUtils.isNotBlank(utils.whatComesBeforeFirst(secondaryAccessGroup, ':'))) {
            // secondary item was valid
            objectPage.putString(".pyAccessGroupsAdditional(<append>)", secondaryAccessGroup);
        }
    }


}
