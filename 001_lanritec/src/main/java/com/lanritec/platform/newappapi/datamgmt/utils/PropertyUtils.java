/*
 * Supports data-object field handling. It runs a report through the platform activity API to list
 * relevant record names for a class and record type, appends the standard audit property names to
 * a field list, and maps candidate field labels to data types. The methods are independent and
 * share only the logger.
 */
package com.lanritec.platform.newappapi.datamgmt.utils;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateField;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyUtils {

  private PropertyUtils() {
  }

  private static final LogHelper logger = new LogHelper(PropertyUtils.class);

  /**
   * Runs pxRetrieveReportData on report pxLoadRelevantRecords of class Data-Tag-RelevantRecord,
   * filtered by ContextClass and RecordType, then reads the pxResults list from the page named by
   * pyPageName; any exception is logged and the entries gathered so far are returned.
   */
  public static ArrayList<String> loadRelevantRecords(PegaAPI pegaAPI, String contextClass, String recordType) {
    ArrayList<String> relevantRecordsFeilds = new ArrayList<String>();
    ClipboardPage primaryPage = pegaAPI.createPage("Rule-Obj-Report-Definition", "");
    // Created under the same name passed as pyPageName, before the activity fills it.
    ClipboardPage relevantRecords = pegaAPI.createPage("Code-Pega-List", "relevantRecords");
    ParameterPage params = new ParameterPage();
    params.putString("pyReportName", "pxLoadRelevantRecords");
    params.putString("pyReportClass", "Data-Tag-RelevantRecord");
    params.putString("pyPageName", "relevantRecords");
    params.putString("ContextClass", contextClass);
    params.putString("RecordType", recordType);

    HashStringMap activityKeys = new HashStringMap();
    activityKeys.putString("pyActivityName", "pxRetrieveReportData");
    activityKeys.putString("pyClassName", "Rule-Obj-Report-Definition");

    try {

      pegaAPI.doActivity(activityKeys, primaryPage, params);
      // The page name is read back from the parameter page after the activity and the page is
      // fetched by that name, replacing the reference created above.
      String pageName = params.getString("pyPageName");
      relevantRecords = pegaAPI.findPage(pageName);

      ClipboardProperty recordList = relevantRecords.getProperty("pxResults");
      // The loop runs from 1 through size inclusive, matching the one-based indexing of clipboard
      // page lists.
      for (int i = 1; i <= recordList.size(); ++i) {

        ClipboardPage relevantRecordPage = recordList.getPageValue(i);
        // Keeps the text after the first "!", so "A!B" gives "B"; with no "!" indexOf returns -1,
        // and the whole string is kept.
        relevantRecordsFeilds.add(relevantRecordPage.getString("pxRecordInsId")
            .substring(relevantRecordPage.getString("pxRecordInsId").indexOf("!") + 1));
      }
    } catch (Exception e) {
      // The exception itself goes to a separate info-level log call.
      logger.error("Not able to load relevant records for class " + contextClass);
      logger.info(e);
    }
    return relevantRecordsFeilds;
  }

  /**
   * Copies the input, leaving the caller's list untouched, then appends ten audit property names
   * in fixed order without removing duplicates; a null input throws on isEmpty.
   */
  public static List<String> appendSysDefaultFields(List<String> dataObjectFields) {
    List<String> dataObjectFieldsWithSysDefaultFields =
        !dataObjectFields.isEmpty() ? new ArrayList<>(dataObjectFields) : new ArrayList<>();

    dataObjectFieldsWithSysDefaultFields.add("pxCommitDateTime");
    dataObjectFieldsWithSysDefaultFields.add("pxCreateDateTime");
    dataObjectFieldsWithSysDefaultFields.add("pxCreateOperator");
    dataObjectFieldsWithSysDefaultFields.add("pxCreateOpName");
    dataObjectFieldsWithSysDefaultFields.add("pxCreateSystemID");
    dataObjectFieldsWithSysDefaultFields.add("pxSaveDateTime");
    dataObjectFieldsWithSysDefaultFields.add("pxUpdateOperator");
    dataObjectFieldsWithSysDefaultFields.add("pxUpdateOpName");
    dataObjectFieldsWithSysDefaultFields.add("pxUpdateSystemID");
    dataObjectFieldsWithSysDefaultFields.add("pxUpdateDateTime");
    return dataObjectFieldsWithSysDefaultFields;
  }

  /**
   * Label maps to data type; with duplicate labels the later field wins, and a null list throws.
   */
  public static Map<String, String> extractPropertiesFromCandidateFields(List<CandidateField> candidateFieldList) {
    Map<String, String> candidateFields = new HashMap<>();
    for (CandidateField candidateField : candidateFieldList) {
      candidateFields.put(candidateField.getLabel(), candidateField.getDataType());
    }
    return candidateFields;
  }

}
