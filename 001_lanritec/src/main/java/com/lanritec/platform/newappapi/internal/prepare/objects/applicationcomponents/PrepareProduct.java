/*
 * Builds a product rule for the new application. shouldPrepareObject decides whether to build it,
 * and prepare appends a page to the transaction's product queue and fills it from the constructor
 * values. The page names the product's own name and version as an included application, with rule
 * set data, rule history and data table instances switched on.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.applicationcomponents;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrepareProduct extends PrepareObject {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final Logger slf4jLog = LoggerFactory.getLogger(PrepareProduct.class);

  private final String name;
  private final String prodVersion;
  private final String label;
  private final String rs;
  private final String rsv;

  public PrepareProduct(
      INewApplicationTransaction transaction,
      String name,
      String prodVersion,
      String label,
      String rs,
      String rsv) {
    super(transaction);

    this.name = name;
    this.prodVersion = prodVersion;
    // A blank or null label falls back to the product name, so label "  " with name "Claims" gives
    // the label "Claims".
    this.label = StringUtils.isBlank(label) ? name : label;
    this.rs = rs;
    this.rsv = rsv;
  }

  @Override
  public String getMilestone() {
    return String.format("Preparing product: %s", this.name);
  }

  @Override
  public String getActivityName() {
    return "pxPrepareProduct";
  }

  @Override
  public String getKey() {
    return this.name;
  }

  @Override
  public String getType() {
    return "Rule-Admin-Product";
  }

  @Override
  public void prepare() {
    // The appended page is kept in the inherited preparedPage field, so every write below lands on
    // the queued page.
    this.preparedPage = this.transaction.getQueues().getProducts().append(aTools);

    this.preparedPage.putString("pyProductName", this.name);
    this.preparedPage.putString("pyProductVersion", this.prodVersion);
    this.preparedPage.putString("pyLabel", this.label);
    this.preparedPage.putString("pyRuleSet", this.rs);
    this.preparedPage.putString("pyRuleSetVersion", this.rsv);

    // Both included-content lists are removed before anything is written, so nothing the appended
    // page already held under those names survives; the code list stays empty here.
    this.preparedPage.remove(".pyApplicationsIncluded");
    this.preparedPage.remove(".pyCodeIncluded");
    // The product includes itself: its name and version become the application name and version,
    // and the three include flags get the string "true".
    ClipboardPage pyAppsIncluded =
        this.preparedPage.getProperty(".pyApplicationsIncluded").getPageValue(-1);
    pyAppsIncluded.putString(".pyApplicationName", this.name);
    pyAppsIncluded.putString(".pyApplicationVersion", this.prodVersion);
    pyAppsIncluded.putString(".pyIncludeAssociatedRuleSetData", "true");
    pyAppsIncluded.putString(".pyIncludeRuleHistory", "true");
    pyAppsIncluded.putString(".pyIncludeDataTableInstances", "true");
  }

  @Override
  public boolean shouldPrepareObject() {
    String msg = StringUtils.EMPTY;

    // Checks run in order and stop at the first blank value, so only one message is added; a blank
    // version together with a blank rule set reports only ProductVersion. Each message is
    // tab-separated: a message key, the blank parameter, then the activity name.
    if (StringUtils.isBlank(this.name)) {
      msg = "pyNewAppAPI-ParamBlank\tProductName\tpxPrepareProduct";
    } else if (StringUtils.isBlank(this.prodVersion)) {
      msg = "pyNewAppAPI-ParamBlank\tProductVersion\tpxPrepareProduct";
    } else if (StringUtils.isBlank(this.rs)) {
      msg = "pyNewAppAPI-ParamBlank\tRuleSet\tpxPrepareProduct";
    } else if (StringUtils.isBlank(this.rsv)) {
      msg = "pyNewAppAPI-ParamBlank\tRuleSetVersion\tpxPrepareProduct";
    }

    if (!StringUtils.EMPTY.equals(msg)) {
      this.configPage.addMessage(msg);
      return false;
    }
    boolean shouldCreate = true;
    // An existing product with the same name and version is not treated as an error: it is logged,
    // no message reaches configPage, and false is returned.
    if (recordMgmtUtils.checkRecordExists("Rule-Admin-Product", name, prodVersion, "")) {
      String alreadyExistsMsg =
          String.format(
              "Product rule with name : %s and version : %s already exists."
                  + "Skipping creation of the product rule in new app",
              name, prodVersion);
      slf4jLog.info(alreadyExistsMsg);
      shouldCreate = false;
    }
    return shouldCreate;
  }
}
