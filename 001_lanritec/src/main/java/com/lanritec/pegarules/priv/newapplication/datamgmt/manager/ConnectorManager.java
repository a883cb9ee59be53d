package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import io.swagger.v3.oas.models.OpenAPI;

/**
 * Interface for connector
 */
public interface ConnectorManager {
  /**
   * Create REST connector
   * @param configuration  The configuration
   * @return return clip board page
   */
  public ClipboardPage createRestConnector(String connectorName, String className, String rulesetName, OpenAPI openApi, String serviceUrl, String authProfileName, String apiKey, String apiValue, String resourcePath, RecordAPIConfiguration configuration);
}
