/*
 * Prepares a new Rule-Application page and then chains preparation of the skin, product, routing
 * table, channel and default portals. The constructor fills in defaults, opens the built-on
 * application and generates a URL alias, capturing any alias exception's message rather than
 * failing. shouldPrepareObject requires valid inputs, the built-on record and an alias. It
 * proceeds only if this name and version are not already a Rule-Application. prepare then writes
 * the queued page, including the base locale.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.constellationui.generation.ISemanticURLGenerator;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSetFactory;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import org.apache.commons.lang.StringUtils;

public class PrepareApplication_v2 extends PrepareObject {
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  private final String appName;
  private final String appVersion;
  private final String appLabel;
  private final String appDesc;
  private final String appSkin;
  private final String builtOnApp;
  private final String builtOnAppVersion;
  private final String projectMethodology;
  private final boolean isFwLayer;
  /**
   * Null when the built-on name and version match no record, which shouldPrepareObject reports.
   * prepare reads it and then removes it from the clipboard.
   */
  private final ClipboardPage builtOnAppPg;
  private final String appUrlAlias;
  private final String appUrlAliasException;

  public PrepareApplication_v2(INewApplicationTransaction transaction, String appName,
      String appVersion, String appLabel, String appDesc, String appSkin, String builtOnApp,
      String builtOnAppVersion, String projectMethodology, boolean isFwLayer) {
    super(transaction);

    this.appName = appName;
    // Defaults cascade: a blank version becomes 01.01.01, a blank label becomes the name, and a
    // blank description becomes the resolved label. Name Orders with label Order Desk and no
    // description gives description Order Desk.
    this.appVersion = StringUtils.isBlank(appVersion) ? "01.01.01" : appVersion;
    this.appLabel = StringUtils.isBlank(appLabel) ? appName : appLabel;
    this.appDesc = StringUtils.isBlank(appDesc) ? this.appLabel : appDesc;
    this.builtOnApp = builtOnApp;
    this.builtOnAppVersion = builtOnAppVersion;

    // Open the built-on application record
    builtOnAppPg = recordMgmtUtils.attemptOpenRecord("Rule-Application",
        new String[] { builtOnApp, builtOnAppVersion });
    // An explicit skin wins. Otherwise the built-on application's pySkinType is used, or empty
    // text when the record is missing.
    if (StringUtils.isBlank(appSkin)) {
      this.appSkin = builtOnAppPg == null ? "" : builtOnAppPg.getString("pySkinType");
    } else {
      this.appSkin = appSkin;
    }

    this.projectMethodology = projectMethodology;
    this.isFwLayer = isFwLayer;

    String tempAliasException = "";
    String tempAlias = "";
    // The alias is generated from the label argument before defaulting. A thrown exception is
    // swallowed here and its message kept for shouldPrepareObject.
    try {
      ISemanticURLGenerator semanticURLGenerator = aTools.getUIEngine()
              .getConstellationUISemanticURLGenerator();
      tempAlias = semanticURLGenerator.getApplicationURLAlias(appLabel);
    } catch(Exception ex) {
      tempAliasException = ex.getMessage();
    }
    appUrlAlias = tempAlias;
    appUrlAliasException = tempAliasException;
  }

  @Override
  public String getMilestone() {
    return String.format("Preparing application: %s", appName);
  }

  @Override
  public String getActivityName() {
    return "pxPrepareApplication_v2";
  }

  @Override
  public String getKey() {
    return appName;
  }

  @Override
  public String getType() {
    return "Rule-Application";
  }

  @Override
  public void prepare() {
    preparedPage = transaction.getQueues().getApplications().append(aTools);

    preparedPage.putString(".pyIsFirstOpenOfApplication", "true");
    preparedPage.putString(".pyIsParentIncluded", "false");
    preparedPage.putString("pyProductName", appName);
    preparedPage.putString("pyProductAlias", appUrlAlias);
    preparedPage.putString("pyProductVersion", appVersion);
    preparedPage.putString("pyLabel", appLabel);
    preparedPage.putString("pyDescription", appDesc);
    // The ruleset depends on whether a framework layer is being built. It is reused for the skin,
    // product, routing table and channel prepared at the end.
    String rs = isFwLayer ? defaults.getFwRsName() : defaults.getImplRsName();
    preparedPage.putString("pyRuleSet", rs);
    preparedPage.putString(".pyIncludeInBackgroundProcessing", "true");
    preparedPage.putString(".pyUpgradeCodeSetVersion", utils.getCodeSetVersion());
    preparedPage.putString(".pxUseDXAPI", String.valueOf(transaction.getAdvancedSettings().isUseDXAPI()));
    preparedPage.putString(".pyBaseLocale", String.valueOf(transaction.getAdvancedSettings().getBaseLanguage()));

    ConfigurationSetFactory tabFactory = transaction.getConfigurationSetFactory();
    // The UI kit argument is fixed to false for this class.
    tabFactory.getApplicationDefinitionConfig(this, builtOnAppPg, false, isFwLayer)
        .setValuesForConfiguration();
    tabFactory.getApplicationCasesAndDataConfig(this, isFwLayer).setValuesForConfiguration();
    tabFactory.getApplicationWizardConfig(this, isFwLayer).setValuesForConfiguration();
    tabFactory.getApplicationDocumentationConfig(this, builtOnAppPg, projectMethodology)
        .setValuesForConfiguration();
    tabFactory.getApplicationIntegrationSecurityConfig(this).setValuesForConfiguration();

    // Removal comes after the last configuration set that receives the built-on page.
    builtOnAppPg.removeFromClipboard();

    // The skin type is read back from the prepared page rather than written here, so it reflects
    // whatever earlier steps stored there. 01-01-01 goes with the ruleset to both skin and
    // product.
    transaction.getFactory().getSkin(preparedPage.getString("pySkinType"), rs, "01-01-01", appSkin)
        .prepareObject();
    transaction.getFactory().getProduct(appName, appVersion, appLabel, rs, "01-01-01")
        .prepareObject();
    transaction.getFactory().getRoutingTable(appName, rs).prepareObject();
    // The first argument becomes the configuration rule name that PrepareChannel opens as its
    // template.
    transaction.getFactory().getChannel("099c2f99-53df-4a57-81ab-fba3fff26835", appName, appVersion, rs,
        appSkin, "Users").prepareObject();
    // Default portals take no application arguments and are prepared after the channel.
    transaction.getFactory().getDefaultPortals().prepareObject();
  }

  @Override
  public boolean shouldPrepareObject() {
    // Validation stops at the first problem, checked in this order: name, built-on name, built-on
    // version, built-on record, alias exception, blank alias. Message fields are tab-separated.
    String msg = "";
    if (StringUtils.isBlank(appName)) {
      msg = "pyNewAppAPI-ParamBlank\tAppName\tpxPrepareApplication";
    } else if (StringUtils.isBlank(builtOnApp)) {
      msg = "pyNewAppAPI-ParamBlank\tBuiltOnApp\tpxPrepareApplication";
    } else if (StringUtils.isBlank(builtOnAppVersion)) {
      msg = "pyNewAppAPI-ParamBlank\tBuiltOnVersion\tpxPrepareApplication";
    } else if (builtOnAppPg == null) {
      msg = "Application-Not-Found\t" + builtOnApp + "!" + builtOnAppVersion;
    } else if (StringUtils.isNotBlank(appUrlAliasException)) {
      msg = appUrlAliasException;
    } else if (StringUtils.isBlank(appUrlAlias)) {
      msg = "Failed to build application url alias";
    }
    if (!msg.isEmpty()) {
      configPage.addMessage(msg);
      return false;
    }

    // If the resource doesn't exist, generate it
    return !recordMgmtUtils.checkRecordExists(getType(), appName, appVersion, "");
  }
}
