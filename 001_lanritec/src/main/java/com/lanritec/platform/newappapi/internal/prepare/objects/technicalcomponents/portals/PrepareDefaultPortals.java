package com.lanritec.platform.newappapi.internal.prepare.objects.technicalcomponents.portals;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import java.util.Iterator;

/**
 * Prepares the default portal for a new Constellation application, based on the WebPortal portal.
 *
 */
public class PrepareDefaultPortals extends PrepareObject
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String RULE_PORTAL = "Rule-Portal";

  public PrepareDefaultPortals(INewApplicationTransaction transaction)
  {
    super(transaction);
  }

  @Override
  public String getMilestone()
  {
    return "*** Preparing default portals ***";
  }

  @Override
  public boolean shouldPrepareObject()
  {
    // Non-Constellation applications get no default portal from this step.
    return defaults.isConstellationApp();
  }

  @Override
  public void prepare()
  {
    // Initialize the portal pages based on properties of the source portal.
    preparedPage = transaction.getQueues().getPortals().append();

    // Open the WebPortal portal so we can refer to the properties for consistency
    ClipboardPage portalPage = recordMgmtUtils.attemptOpenRecord(RULE_PORTAL, new String[] { "WebPortal" });
    // If WebPortal cannot be opened, nothing is copied into the entry appended above and
    // navigation filtering is skipped.
    if (portalPage == null) {
      return;
    }

    // Prepare the pages for save
    utils.removePropertiesForSaveAs(portalPage);

    // Set the ruleset and ruleset version
    portalPage.putString("pyRuleSet", transaction.getBasicDefaults().getImplRsName());
    // The version is fixed rather than copied from WebPortal, so the new portal always starts at
    // 01-01-01 in the implementation ruleset.
    portalPage.putString("pyRuleSetVersion", "01-01-01");

    // Finally, place the container page in the queue
    preparedPage.replace(portalPage);

    // Update navigation pages
    updatePortalNavPages();
  }

  /**
   * Remove any navigation pages that don't start with "px", "py" or "pz" and aren't "RecordManager".
   */
  void updatePortalNavPages()
  {
    // This reads the queued page, so it must run after replace() in prepare().
    ClipboardProperty primaryNavPages = preparedPage.getProperty("pyPrimaryNavPages");

    // first remove the unwanted pyPrimaryNavPages list property children.
    Iterator primaryNavPagesItr = primaryNavPages.iterator();
    while (primaryNavPagesItr.hasNext()) {
      ClipboardProperty primaryNavProp = (ClipboardProperty) primaryNavPagesItr.next();
      ClipboardPage primaryNavPage = primaryNavProp.getPageValue();

      // The prefix checks are case-sensitive and RecordManager must match exactly; every other
      // view name is removed.
      String viewName = primaryNavPage.getString("pyRuleName");
      // we only keep prebuilt px*, py* and pz* views and RecordManager
      // others all will be removed
      if (!viewName.startsWith("px") && !viewName.startsWith("py") &&
          !viewName.startsWith("pz") && !viewName.equals("RecordManager")) {
        primaryNavPagesItr.remove();
      }
    }
  }
}
