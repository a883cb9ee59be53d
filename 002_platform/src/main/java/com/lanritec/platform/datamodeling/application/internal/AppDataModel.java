/*
 * Answers the fields of a class from the thread's D_pzRelevantRecords page. The page is reloaded
 * through AppDataModelHelper when it holds another rule class or another relevant class, and its
 * records are copied into a new list page.
 */
package com.lanritec.platform.datamodeling.application.internal;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.datamodeling.IAppDataModel;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;

import javax.inject.Inject;

/**
 * The application's data model: a class's fields are the property records of its record data
 * page, loaded when the thread has none for the class.
 */
public class AppDataModel implements IAppDataModel {

  private final AppDataModelHelper helper;

  @Inject
  public AppDataModel(AppDataModelHelper helper) {
    this.helper = helper;
  }

  @Override
  public ClipboardPage getRelevantFieldsForClass(PegaAPI aTools, String aClassName) {
    ClipboardPage records = aTools.findPage(AppDataModelHelper.RECORDS_PAGE);
    // The page is reused only when it was loaded for property records of this very class; e.g. a
    // page left by a call for class A is reloaded when the call asks for class B.
    if (records == null || !"Rule-Obj-Property".equals(records.getString("pyRuleClass"))
        || !aClassName.equals(records.getString("pyRelevantClass"))) {
      ParameterPage params = new ParameterPage();
      params.putString("RelevantClass", aClassName);
      helper.loadRelevantRecordDataPages(aTools, "Rule-Obj-Property", params);
      // The page is looked up again because the helper creates a new page of that name.
      records = aTools.findPage(AppDataModelHelper.RECORDS_PAGE);
    }
    ClipboardPage fields = aTools.createPage("Code-Pega-List", "");
    ClipboardProperty results = records.getProperty("pxResults");
    // Clipboard lists are 1-based, so the loop runs from 1 to size. Each record is copied so the
    // returned list does not share pages with the thread's records page.
    for (int i = 1; i <= results.size(); i++) {
      fields.getProperty("pxResults").add(results.getPageValue(i).copy());
    }
    return fields;
  }
}
