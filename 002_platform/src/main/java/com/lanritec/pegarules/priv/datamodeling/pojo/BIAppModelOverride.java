package com.lanritec.pegarules.priv.datamodeling.pojo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Application level overrides of the BI transform: the properties to publish per class, the
 * time stamp field, the data table name and values that replace a property's value.
 */
public class BIAppModelOverride {

  private final Map<String, List<String>> entitiesAndProps;
  private final String timeStampField;
  private final String dataTableName;
  private final Map<String, String> overrideValues;

  /** No overrides: every property is published as it is. */
  public BIAppModelOverride() {
    this(Collections.emptyMap(), null, null, Collections.emptyMap());
  }

  public BIAppModelOverride(Map<String, List<String>> entitiesAndProps, String timeStampField, String dataTableName,
      Map<String, String> overrideValues) {
    this.entitiesAndProps = entitiesAndProps;
    this.timeStampField = timeStampField;
    this.dataTableName = dataTableName;
    this.overrideValues = overrideValues;
  }

  /** Per class name, the only properties published for it; a class not named publishes all. */
  public Map<String, List<String>> getEntitiesAndProps() {
    return entitiesAndProps;
  }

  public String getTimeStampField() {
    return timeStampField;
  }

  public String getDataTableName() {
    return dataTableName;
  }

  /** Per property name, the value published instead of the page's. */
  public Map<String, String> getOverrideValues() {
    return overrideValues;
  }
}
