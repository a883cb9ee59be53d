package com.lanritec.platform.search.infrastructure.srs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * An error of a query answer: its message and the extensions with the error's classification and
 * its inner errors (sub-code and message for the user).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryResponseError {

  private String message;
  private Extension extensions;

  public String getMessage() {
    return message;
  }

  public void setMessage(String aMessage) {
    message = aMessage;
  }

  public Extension getExtensions() {
    return extensions;
  }

  public void setExtensions(Extension aExtensions) {
    extensions = aExtensions;
  }

  /**
   * The extensions of an error.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Extension {

    private String classification;
    private List<ExtensionError> errors = new ArrayList<>();

    public String getClassification() {
      return classification;
    }

    public void setClassification(String aClassification) {
      classification = aClassification;
    }

    public List<ExtensionError> getErrors() {
      return errors;
    }

    public void setErrors(List<ExtensionError> aErrors) {
      errors = null == aErrors ? new ArrayList<>() : aErrors;
    }
  }

  /**
   * An inner error: its sub-code and its message for the user.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ExtensionError {

    private String subCode;
    private String userMessage;

    public String getSubCode() {
      return subCode;
    }

    public void setSubCode(String aSubCode) {
      subCode = aSubCode;
    }

    public String getUserMessage() {
      return userMessage;
    }

    public void setUserMessage(String aUserMessage) {
      userMessage = aUserMessage;
    }
  }
}
