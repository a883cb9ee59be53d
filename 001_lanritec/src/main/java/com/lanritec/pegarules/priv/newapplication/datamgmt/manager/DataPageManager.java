package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ParameterType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.LinkedFields;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Map;

/**
 * Data Page manager for Save, List and Lookup data pages
 */
public interface DataPageManager {

  /**
   * The simulated pages take a report definition or nothing. The REST forms take connector,
   * ruleset and service URL.
   */
  ClipboardPage createSimulatedListDataPageWithRD(String simListDataPage, String listLabel, String className, String reportDefinition, RecordAPIConfiguration configuration);

  /**
   * dxParam holds parameter types and isDxParamRequired holds required flags as separate maps. The
   * lookup form takes linkedFields, while the list form takes applicationName instead.
   */
  ClipboardPage createLookUpDataPageWithRestConnector(String lookupDataPage, String enumerateLabel, String className, String connName, String rulesetName, String serviceUrl, Map<String, ParameterType> dxParam, Map<String, Boolean> isDxParamRequired, String label, List<LinkedFields> linkedFields, RecordAPIConfiguration configuration);

  ClipboardPage createListDataPageWithRestConnector(String listDataPage, String enumerateLabel, String className, String connName, String rulesetName, String serviceUrl, Map<String, ParameterType> dxParam, Map<String, Boolean> isDxParamRequired, String label, String applicationName, RecordAPIConfiguration configuration);

  /**
   * Takes isParameterModifiable in place of the typed parameter and required-flag maps.
   */
  ClipboardPage addSaveOptionToLookUpDataPageWithRestConnector(String saveDataPage, String enumerateLabel, String className, String connName, String rulesetName, String serviceUrl, Map<String, Boolean> isParameterModifiable, RecordAPIConfiguration configuration);

  ClipboardPage addDefaultSaveOptionToLookUpDPWithConnector(String className, String caseTypeName, RecordAPIConfiguration configuration);

  ClipboardPage createSimulatedLookUpDataPage(String simEnumDataPage, String enumerateLabel, String className, RecordAPIConfiguration configuration);

  ClipboardPage createDefaultSimulatedSavableDataPage (String dataPageName, String className, String rulesetName, List<LinkedFields> aLinkedFields, RecordAPIConfiguration configuration);

  /**
   * Takes a data page and returns a page, so callers use the returned value.
   */
  ClipboardPage updateDataSourceIndexForDataPage(ClipboardPage dataPage);

}
