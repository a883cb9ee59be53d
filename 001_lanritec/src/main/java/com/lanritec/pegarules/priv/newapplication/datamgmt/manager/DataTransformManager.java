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
   * Takes url, method and isResponse. The JSON form below takes rulesetName and isMethodGet
   * instead.
   */
  ClipboardPage generateDataTransform(String dataModelName, String dataModelLabel, String className, OpenAPI openApi, io.swagger.v3.oas.models.media.Schema<?> itemSchema, Map<String, String> fieldMapping, String url, String method, boolean isResponse, RecordAPIConfiguration configuration);

  ClipboardPage generateJSONDataTransform(String dataModelName, String dataModelLabel, String className, String rulesetName, Schema<?> itemSchema, Map<String, String> fieldMapping, boolean isMethodGet, OpenAPI openApi, RecordAPIConfiguration configuration);

  /**
   * Returns a JSONObject, and itemSchema is a raw Schema here, unlike Schema<?> elsewhere.
   */
  JSONObject validateFieldsMapping(List<CandidateField> resolvedDxFields, Schema itemSchema, OpenAPI openApi, String type);
}
