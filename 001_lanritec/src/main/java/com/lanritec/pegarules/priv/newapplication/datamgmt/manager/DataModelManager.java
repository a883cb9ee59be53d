/*
 * Contract with one method, which generates a data model for a named class from an OpenAPI
 * document and a schema and returns nothing.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

/**
 * Interface for data model
 */
public interface DataModelManager {
  void generateDataModel(String dataClassName, OpenAPI openApi, Schema<?> schema, RecordAPIConfiguration configuration);
}
