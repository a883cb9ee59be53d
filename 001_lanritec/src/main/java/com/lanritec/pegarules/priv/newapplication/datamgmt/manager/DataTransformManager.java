package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateField;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Interface for data transform
 */
public interface DataTransformManager {
  /**
   * Takes dataPageType, executionMode and isCRUD. The JSON form below takes dataPageType and
   * isCRUD only.
   */
  ClipboardPage generateDataTransform(String label, String dataClassName, String intClassName, OpenAPI openApi, io.swagger.v3.oas.models.media.Schema<?> schema, Map<String, String> candidateFields, String dataPageType, String executionMode, boolean isCRUD, RecordAPIConfiguration configuration);

  ClipboardPage generateJSONDataTransform(String label, String dataClassName, String intClassName, String dataPageType, Schema<?> schema, Map<String, String> candidateFields, boolean isCRUD, OpenAPI openApi, RecordAPIConfiguration configuration);

  /**
   * Returns a JSONObject, and schema is a raw Schema here, unlike Schema<?> elsewhere.
   */
  JSONObject validateFieldsMapping(List<CandidateField> fields, Schema schema, OpenAPI openApi, String crudURL);
}
