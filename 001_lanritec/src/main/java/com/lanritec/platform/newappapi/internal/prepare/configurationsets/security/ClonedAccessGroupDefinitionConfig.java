package com.lanritec.platform.newappapi.internal.prepare.configurationsets.security;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import java.util.List;

/**
 * Standard access group configuration code
 */
public class ClonedAccessGroupDefinitionConfig extends ConfigurationSet {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final String appName;
  private final String appVersion;
  private final String rulesetName;

  @SuppressWarnings("SameParameterValue")
  public ClonedAccessGroupDefinitionConfig(PrepareObject object, String appName, String appVersion,
      String rulesetName) {
    super(object);
    this.appName = appName;
    this.appVersion = appVersion;
    this.rulesetName = rulesetName;
  }

  /**
   * sets values for this configuration set
   */
  @Override public void setValuesForConfiguration() {
    // The default application is set before the roles and portals are rewritten.
    objectPage.putString(".pyDefaultAppName", appName);
    objectPage.putString(".pyDefaultAppVersion", appVersion);
    prepareAccessRolesForAccessGroup();
    setCategoryForPortalsInAccessGroup();
  }

  /**
   * Checks to make sure the category is set for each portal in the Access group.
   */
  void setCategoryForPortalsInAccessGroup() {
    String defaultPortal = objectPage.getString("pyPortal");
    boolean isDefaultInListOfPortal = false;

    ClipboardProperty pyUserPortals = objectPage.getProperty(".pyUserPortals");
    int portalSize = pyUserPortals.size();
    // Clipboard lists are 1-based, so entries run from 1 to portalSize inclusive.
    for (int i=1; i <=portalSize; i++) {
      ClipboardPage currPortalPage = pyUserPortals.getPageValue(i);
      String portalName = currPortalPage.getString("pyPortalLayout");
      // Entries with a blank layout are skipped. They never count as the default portal and get no
      // category.
      if (!StringUtils.isBlank(portalName)) {
        if (portalName.equals(defaultPortal)) {
          isDefaultInListOfPortal = true;
        }
        // An existing category is kept. Only a blank one is filled from the portal lookup.
        if (StringUtils.isBlank(currPortalPage.getString("pyCategory"))) {
          currPortalPage.putString("pyCategory",
              getCategoryFromPortal(portalName));
        }
      }
    }

    //if default portal is not part of the list of portals, we need to add a page for it in the list
    if (!isDefaultInListOfPortal && StringUtils.isNotBlank(defaultPortal)) {
      // Index portalSize + 1 is one past the last entry, so the default portal is added at the
      // end. For example, with 3 portals it becomes entry 4.
      ClipboardPage defaultPortalPage = pyUserPortals.getPageValue(portalSize + 1);
      defaultPortalPage.putString("pyPortalLayout", defaultPortal);
      defaultPortalPage.putString("pyIsDefaultPortal", "true");
      defaultPortalPage.putString("pyCategory",getCategoryFromPortal(defaultPortal));
    }
  }

  /**
   * prepares a cloned access role for each role of the access group, named with the
   * application name as prefix, and points the access group to the new role names
   */
  void prepareAccessRolesForAccessGroup() {
    String rsv =
        utils.getRulesetUtils().getRuleSetVersion(aTools, rulesetName, false, true);
    // A blank ruleset version falls back to "01-01-01" for the cloned roles.
    rsv = (StringUtils.isBlank(rsv)) ? "01-01-01" : rsv;

    // When cloning is skipped, the access group keeps its original role names.
    if (advancedSettings.isSkippingRoleNameCloning()) {
      return;
    }
    ClipboardProperty pyUserRoles = objectPage.getProperty(".pyUserRoles");
    for (int i=1; i <= pyUserRoles.size(); i++) {
      String currRoleName = pyUserRoles.getStringValue(i);
      // do not prepare access role - PegaRULES:ExpressDebugging
      if (!"PegaRULES:ExpressDebugging".equals(currRoleName)) {
        String newRoleName = appName + ":" + utils.whatComesAfterFirst(currRoleName, ':');
        // The unique name is settled before the role is prepared, so the prepared role and the
        // access group entry refer to the same name.
        newRoleName = makeAccessRoleNameUnique(currRoleName, newRoleName);
        transaction.getFactory()
                .getAccessRole(newRoleName, "", "", rulesetName, rsv, "", currRoleName)
                .prepareObject();
        // Entry i is overwritten in place, so the list size does not change during the loop.
        objectPage.putString(".pyUserRoles" + "(" + i + ")", newRoleName);
        // This compares against the original role name, so the App Studio managed role follows the
        // rename.
        if (currRoleName.equals(objectPage.getString("pyUserRoleManagedFromAppStudio"))) {
          objectPage.putString("pyUserRoleManagedFromAppStudio", newRoleName);
        }
      }
    }
  }

  /**
   * makes sure that the newRoleName is unique if it already exists in the access role
   * names queue. However, if the role is already in the access role queue with the same
   * currRoleName (which is derived from a cloned app or similar) then we don't change
   * anything, and just use the cached value
   * @param currRoleName role name from the org-level access group
   * @param newRoleName new access role name, which by default is the appName:role name from the org-level
   * @return newAccessRoleName checked for uniqueness
   */
  String makeAccessRoleNameUnique(String currRoleName, String newRoleName) {
    // A name not yet in the queue is used unchanged.
    Queue pyAccessRoleNames = transaction.getQueues().getAccessRoleNames();
    if (!pyAccessRoleNames.isObjectAlreadyPrepared(newRoleName, "pyAccessRole")) {
      return newRoleName;
    }
    String newAccessRoleName = newRoleName;
    List<ClipboardPage> startsWithRolesInList = pyAccessRoleNames.findContains(aTools,
        newAccessRoleName, "pyAccessRole", true);
    int numMatchingRoleNames = startsWithRolesInList.size();
    boolean foundMatchingClonesFrom = false;
    for (ClipboardPage currentRole : startsWithRolesInList) {
      //currentCloneFrom is the same as the currRoleName in the access role queue, when
      //cloning apps
      String currentCloneFrom = currentRole.getString("pyCloneFrom");
      // An empty pyCloneFrom never counts as a match.
      boolean currentCloneRoleMatches =
          !"".equals(currentCloneFrom) && currentCloneFrom.equals(currRoleName);

      // check dependent roles if they match this org-level access role
      boolean hasDependentMatches =
              currentRole.getProperty(".pyDependentRoles").size() == 1
                      && currentRole.getPage(".pyDependentRoles"+"(1)")
                      .getString("pyAccessRole")
                      .equals(currRoleName) ;

      if (currentCloneRoleMatches || hasDependentMatches) {
        newAccessRoleName = currentRole.getString("pyAccessRole");
        foundMatchingClonesFrom = true;
        // The first matching entry wins, and its queued name is reused instead of creating another
        // clone.
        break;
      }
    }

    // If entries were found but none came from currRoleName, the queue picks a unique variant. If
    // the search found nothing, newRoleName is returned unchanged.
    if ((!foundMatchingClonesFrom) && (numMatchingRoleNames > 0) ) {
      newAccessRoleName = pyAccessRoleNames.getUniqueName(newAccessRoleName,
          "pyAccessRole");
    }
    return newAccessRoleName;
  }

  private String getCategoryFromPortal(String portalName) {
    ParameterPage params = utils.getNewParameterPage();
    params.putString("portalName", portalName);
    // The category comes from the D_pzGetCategoryFromPortal data page, keyed by the portal name.
    ClipboardPage D_pzGetCategoryFromPortal = aTools.findPage("D_pzGetCategoryFromPortal", params);
    return D_pzGetCategoryFromPortal.getString("pyCategory");
  }
}
