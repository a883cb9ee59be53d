package com.lanritec.platform.newappapi.internal.prepare.configurationsets.security;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Sets the default application, portals and roles on an access group.
 */
public class AccessGroupDefinitionConfig extends ConfigurationSet {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String appName;
    private final String appVersion;
    private final String portalsList;
    private final String rolesList;
    private final boolean manageableInAppStudio;

    /**
     * Create a new instance with the data specific to this collection of configuration settings.
     *
     * @param threadParam            the object being prepared
     * @param appName                the default application name
     * @param appVersion             the default application version
     * @param portalsList            a comma-delimited list of portal names
     * @param rolesList              a comma-delimited list of role names
     * @param manageableInAppStudio  whether the access group is manageable in App Studio
     */
    public AccessGroupDefinitionConfig(PrepareObject threadParam,
                                       String appName,
                                       String appVersion,
                                       String portalsList,
                                       String rolesList,
                                       boolean manageableInAppStudio) {

        super(threadParam);
        this.appName = appName;
        this.appVersion = appVersion;
        this.portalsList = portalsList;
        this.rolesList = rolesList;
        this.manageableInAppStudio = manageableInAppStudio;
    }


    @Override
    public void setValuesForConfiguration() {


        objectPage.putString(".pyDefaultAppName", appName);
        objectPage.putString(".pyDefaultAppVersion", appVersion);
        // The flag is stored as the text "true" or "false".
        objectPage.putString("pyIsManageableInAppStudio", String.valueOf(manageableInAppStudio));

        if (manageableInAppStudio) {
            // set the App Studio managed role if the flag is set
            StringMap keys = new HashStringMap();
            keys.putString("pyActivityName", "pzSetAppStudioManagedRole");
            // This activity runs before populateRoles, which reads pyUserRoleManagedFromAppStudio
            // from the page.
            aTools.doActivity(keys, objectPage, null);
        }

        populatePortals(portalsList);

        populateRoles(rolesList);

    }


    /**
     * Remove any existing portal listings and process the lists of portals to be set on the given access group
     *
     * @param portalsList A comma-delimited list of the portal names
     */
    void populatePortals(String portalsList) {
        // ensure there is no existing list data
        objectPage.remove(".pyUserPortals");

        // Whitespace is stripped before splitting, so "A, B ,C" gives A, B and C. An empty string
        // gives one empty entry.
        String[] listOfPortals = portalsList.replaceAll("\\s+","").split(",");
        for (int i = 0; i < listOfPortals.length; i++) {
            // Only the first portal in the list becomes the default.
            addPortal(listOfPortals[i], i == 0);
        }
    }



    void addPortal(String portalName, boolean isDefault) {

        // Index -1 appends a new page to the portal list.
        ClipboardPage newPortalPg = objectPage.getProperty(".pyUserPortals").getPageValue(-1);

        newPortalPg.putString(".pyPortalLayout", portalName);
        newPortalPg.putString(".pyIsDefaultPortal", String.valueOf(isDefault));

        if (isDefault) {
            objectPage.putString(".pyPortal", portalName);
        }

        // reference list contains the workspace portals
        if (utils.getWorkSpacePortals().contains(portalName)) {
            newPortalPg.putString(".pyCategory", "workspace");
        }
    }


    /**
     * Empty out the list of roles and convert the delimited list to single entries.
     * If required, update the app studio role to be set appropriately
     *
     * @param rolesList A comma-delimited list of the role names
     */
    void populateRoles(String rolesList) {
        // ensure there is no existing list data
        objectPage.remove(".pyUserRoles");
        int startIndex = 1;
        if (manageableInAppStudio) {
            // For App Studio management the managed role takes row 1 and the listed roles start at
            // row 2. For example, "R1,R2" fills rows 2 and 3.
            objectPage.putString(".pyUserRoles(1)", objectPage.getString("pyUserRoleManagedFromAppStudio"));
            startIndex++;
        }
        // The same whitespace stripping and splitting applies as for portals.
        String[] listOfRoles = rolesList.replaceAll("\\s+","").split(",");
        for (int i = 0; i < listOfRoles.length; i++) {
            objectPage.putString(".pyUserRoles(" + (i+startIndex) +")", listOfRoles[i]);
        }
    }

}
