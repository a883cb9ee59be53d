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
   * The simulated pages take a report definition or nothing. The REST forms take connector, the
   * connector's class and the request and response transforms.
   */
  ClipboardPage createSimulatedListDataPageWithRD(String label, String appliesToClass, String reportDefinition, String integrationSystemName, RecordAPIConfiguration configuration);

  /**
   * params holds parameter types and requiredParams holds required flags as separate maps. The
   * lookup form takes linkedFields, while the list form takes rdName instead.
   */
  ClipboardPage createLookUpDataPageWithRestConnector(String label, String appliesToClass, String restConnector, String appliesToClassOfConnector, String requestTransform, String responseTransform, Map<String, ParameterType> params, Map<String, Boolean> requiredParams, String sor, List<LinkedFields> linkedFields, RecordAPIConfiguration configuration);

  ClipboardPage createListDataPageWithRestConnector(String label, String appliesToClass, String restConnector, String appliesToClassOfConnector, String requestTransform, String responseTransform, Map<String, ParameterType> params, Map<String, Boolean> requiredParams, String sor, String rdName, RecordAPIConfiguration configuration);

  /**
   * Takes params, a map of flags, in place of the typed parameter and required-flag maps.
   */
  ClipboardPage addSaveOptionToLookUpDataPageWithRestConnector(String dataPageName, String method, String saveOptionRESTConnector, String saveOptionClassName, String requestTransform, String responseTransform, Map<String, Boolean> params, RecordAPIConfiguration configuration);

  ClipboardPage addDefaultSaveOptionToLookUpDPWithConnector(String dataPageName, String classLabel, RecordAPIConfiguration configuration);

  ClipboardPage createSimulatedLookUpDataPage(String label, String appliesToClass, String integrationSystem, RecordAPIConfiguration configuration);

  ClipboardPage createDefaultSimulatedSavableDataPage (String label, String appliesToClass, String integrationSystemName, List<LinkedFields> linkedFields, RecordAPIConfiguration configuration);

  /**
   * Takes a data page and returns a page, so callers use the returned value.
   */
  ClipboardPage updateDataSourceIndexForDataPage(ClipboardPage dataPageDefinition);

}
