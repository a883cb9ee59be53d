/*
 * Runs a data type link for each entry listed in a results page, all against one application
 * version and ruleset. prepare walks the pxResults page list of dataTypesToLink and asks the
 * factory for a link object for each entry's pyMetadataKey. Each link object then does its own
 * validation and reports its own messages. shouldPrepareObject requires the results page and a
 * non-blank application name, version and ruleset.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class LinkDataTypes extends PrepareObject
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ClipboardPage dataTypesToLink;
  private final String appNameToLinkTo;
  private final String appVersionToLinkTo;
  private final String rs;
 
  public LinkDataTypes(INewApplicationTransaction transaction, ClipboardPage dataTypesToLink, String appNameToLinkTo, String appVersionToLinkTo, String rs) {
    super(transaction);
    this.dataTypesToLink = dataTypesToLink;
    this.appNameToLinkTo = appNameToLinkTo;
    this.appVersionToLinkTo = appVersionToLinkTo;
    this.rs = rs;
  }

  @Override
  public String getMilestone() {
    return "*** Linking data types ***";
  }

  @Override
  public String getActivityName() {
    return "pxLinkDataTypes";
  }


  @Override
  public void prepare() {
    ClipboardProperty pxResults = dataTypesToLink.getProperty("pxResults");
    // Clipboard page lists are indexed from 1, so the loop runs from 1 through size inclusive, and
    // an empty list links nothing.
    for (int i = 1; i <= pxResults.size(); i++) {
      String pyMetadataKey = pxResults.getPageValue(i).getString("pyMetadataKey");

      transaction.getFactory().getDataType(pyMetadataKey, appNameToLinkTo, appVersionToLinkTo, rs).prepareObject();
    }
  }

  @Override
  public boolean shouldPrepareObject() {
    String msg = "";
    // A missing results page skips the work silently, with no message, unlike the blank-parameter
    // checks below.
    if (dataTypesToLink == null) {
      return false;
    }

    if (StringUtils.isBlank(appNameToLinkTo)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "AppNameToLinkTo" + "\t" + "pxLinkDataTypes";
    } else if (StringUtils.isBlank(appVersionToLinkTo)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "AppVersionToLinkTo" + "\t" + "pxLinkDataTypes";
    } else if (StringUtils.isBlank(rs)) {
      msg = "pyNewAppAPI-ParamBlank" + "\t" + "RuleSetName" + "\t" + "pxLinkDataTypes";
    }

    if (!"".equals(msg)) {
      configPage.addMessage(msg);
      return false;
    }
    
    return true;
  }
}
