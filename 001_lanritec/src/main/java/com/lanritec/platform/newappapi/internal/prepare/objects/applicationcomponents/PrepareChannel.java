/*
 * Creates a mobile channel rule for an application by copying a template RULE-CHANNEL-MOBILE
 * record onto a page in the channel queue. It then rewrites the page's identity, ruleset version,
 * navigation class names, application handle, access group and skin handle. shouldPrepareObject
 * only checks that name, ruleset, version and skin are not blank. prepare does nothing when the
 * template cannot be opened.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareChannel extends PrepareObject {
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  private final String configRuleName;
  private final String appName;
  private final String appVersion;
  private final String rs;
  private final String appSkin;
  private final String accessGroup;

  public PrepareChannel(INewApplicationTransaction transaction, String configRuleName,
      String appName, String appVersion, String rs, String appSkin, String accessGroup) {
    super(transaction);

    this.configRuleName = configRuleName;
    this.appName = appName;
    this.appVersion = appVersion;
    this.rs = rs;
    this.appSkin = appSkin;
    this.accessGroup = accessGroup;
  }

  @Override
  public String getMilestone() {
    return String.format("Preparing channel for application: '%s'", appName);
  }

  @Override
  public String getKey() {
    return configRuleName;
  }

  @Override
  public String getType() {
    return "RULE-CHANNEL-MOBILE";
  }

  @Override
  public void prepare() {
    ClipboardPage tempApp = recordMgmtUtils.attemptOpenRecord("RULE-CHANNEL-MOBILE",
        new String[] { configRuleName });

    // Without the template there is nothing to copy, so no page is added to the channel queue and
    // preparedPage is left untouched.
    if(tempApp == null) {
      return;
    }

    preparedPage = queues.getChannels().append(aTools);
    // The page takes the template's content and has its save-as properties stripped before the new
    // identity is written. The version fields split 01-01-01 into three parts of 01.
    preparedPage.replace(tempApp);
    utils.removePropertiesForSaveAs(preparedPage);

    preparedPage.putString("pyRuleSet", rs);
    preparedPage.putString("pyProductName", appName);
    preparedPage.putString("pyRuleName", this.configRuleName);
    preparedPage.putString("pyRuleSetVersion", "01-01-01");
    preparedPage.putString("pzRuleSetVersionMajor", "01");
    preparedPage.putString("pzRuleSetVersionMinor", "01");
    preparedPage.putString("pzRuleSetVersionPatch", "01");

    // The template page is no longer needed once its content has been copied.
    tempApp.removeFromClipboard();
    String pxViewMetadata = preparedPage.getString("pxViewMetadata");
    if(StringUtils.isNotBlank(pxViewMetadata)) {
      // View metadata is a JSON string. Each primary navigation item whose pxType is webview gets
      // the application's UI page class, and the rewritten JSON replaces the stored string.
      JsonObject viewMetadataObject = JsonParser.parseString(pxViewMetadata).getAsJsonObject();
      JsonArray primaryNavigationItems = viewMetadataObject.getAsJsonArray("pyPrimaryNavigationItems");
      primaryNavigationItems.forEach(childElement -> {
        JsonObject navigationItem = childElement.getAsJsonObject();
        if(navigationItem.get("pxType").getAsString().equals("webview")) {
          navigationItem.addProperty("pyClassName", defaults.getAppUIPageClass());
        }
      });
      preparedPage.putString(".pxViewMetadata", viewMetadataObject.toString());

      // pxViewMetadata containing wrong class name is stored in pzMobileApp. Updating pzMobileApp.
      ClipboardProperty navigationItems= preparedPage.getProperty("pzMobileApp").getProperty("pyPrimaryNavigationItems");
      // The clipboard copy under pzMobileApp is matched by label instead: only items labelled Home
      // get the UI page class.
      for (ClipboardProperty childElement : navigationItems) {
        ClipboardPage primaryNavigationItem = childElement.getPageValue();
        String label = primaryNavigationItem.getString("pyLabel");
        if (label.equals("Home")) {
          primaryNavigationItem.putString("pyClassName", defaults.getAppUIPageClass());
        }
      }
    }


    // Handles are built as keys. For application Loans at 01.01.01 with access group Users, this
    // gives Rule-Application Loans 01.01.01 and Loans:Users.
    String appPzInsKey = "Rule-Application " + appName + " " + appVersion;
    preparedPage.putString(".pzMobileApp.pzApplicationHandle", appPzInsKey);
    preparedPage.putString(".pzMobileApp.pyAccessGroup", appName + ":" + accessGroup);

    // The skin handle is the pzInsKey of the Rule-PortalSkin record named by appSkin.
    ClipboardPage templateSkinPg = recordMgmtUtils.attemptOpenRecord("Rule-PortalSkin", new String[] { appSkin });
    String skinPzInsKey = templateSkinPg.getString("pzInsKey");
    preparedPage.putString(".pzMobileApp.pzSkinHandle", skinPzInsKey);

  }

  @Override
  public boolean shouldPrepareObject() {
    // Only the first blank field found is reported, checked in the order name, ruleset, version,
    // skin.
    String msg;
    if (StringUtils.isBlank(appName)) {
      msg = "pyNewAppAPI-ParamBlank\tAppName\tPrepareChannel";
    } else if (StringUtils.isBlank(rs)) {
      msg = "pyNewAppAPI-ParamBlank\tRuleSetName\tPrepareChannel";
    } else if (StringUtils.isBlank(appVersion)) {
      msg = "pyNewAppAPI-ParamBlank\tAppVersion\tPrepareChannel";
    } else if (StringUtils.isBlank(appSkin)) {
      msg = "pyNewAppAPI-ParamBlank\tAppSkin\tPrepareChannel";
    } else {
      msg = "";
    }
    if (!"".equals(msg)) {
      configPage.addMessage(msg);
      return false;
    }

    return true;
  }

}
