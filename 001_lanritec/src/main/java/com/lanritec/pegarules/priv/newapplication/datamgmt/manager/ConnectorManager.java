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
  public ClipboardPage createRestConnector(String name, String method, String path, OpenAPI openApi, String acceptType, String className, String authProfile, String baseURL, String integrationSystem, RecordAPIConfiguration configuration);
}
