package com.lanritec.platform.search.infrastructure.srs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A query answer of the search and reporting service: its data as JSON and its errors.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonNodeQueryResponse {

  private JsonNode data;
  private List<QueryResponseError> errors = new ArrayList<>();

  public JsonNode getData() {
    return data;
  }

  public void setData(JsonNode aData) {
    data = aData;
  }

  public List<QueryResponseError> getErrors() {
    return errors;
  }

  public void setErrors(List<QueryResponseError> aErrors) {
    errors = null == aErrors ? new ArrayList<>() : aErrors;
  }
}
