package com.lanritec.platform.datamodeling.bitransform;

import com.fasterxml.jackson.annotation.JsonValue;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON form of an app data model page: its class, the overrides' table name and time stamp
 * field, and its properties. Scalars are values, embedded pages objects and page lists arrays of
 * objects; pages below the maximum depth (the model page is at depth 0) are left out.
 */
class BITransformWrapper {

  private final Map<String, Object> json = new LinkedHashMap<String, Object>();
  private final int maxDepth;
  private final Map<String, List<String>> entitiesAndProps;
  private final Map<String, String> overrideValues;

  BITransformWrapper(ClipboardPage aPage, int aMaxDepth, Map<String, List<String>> aEntitiesAndProps,
      String aTimeStampField, String aDataTableName, Map<String, String> aOverrideValues) {
    maxDepth = aMaxDepth;
    entitiesAndProps = aEntitiesAndProps;
    overrideValues = aOverrideValues;
    json.put("dataTableName", aDataTableName);
    json.put("timeStampField", aTimeStampField);
    json.putAll(page(aPage, 0));
  }

  @JsonValue
  Map<String, Object> toJson() {
    return json;
  }

  private Map<String, Object> page(ClipboardPage aPage, int aDepth) {
    Map<String, Object> properties = new LinkedHashMap<String, Object>();
    List<String> published = entitiesAndProps.get(aPage.getClassName());
    for (Object key : aPage.keySet()) {
      String name = key.toString();
      if (published != null && !published.contains(name)) {
        continue;
      }
      ClipboardProperty property = aPage.getProperty(name);
      if (property.isScalar()) {
        properties.put(name, overrideValues.containsKey(name) ? overrideValues.get(name) : property.getStringValue());
      } else if (aDepth < maxDepth && property.isPage()) {
        properties.put(name, page(property.getPageValue(), aDepth + 1));
      } else if (aDepth < maxDepth && property.isList()) {
        List<Object> pages = new ArrayList<Object>();
        for (int i = 1; i <= property.size(); i++) {
          pages.add(page(property.getPageValue(i), aDepth + 1));
        }
        properties.put(name, pages);
      }
    }
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    result.put("className", aPage.getClassName());
    result.put("properties", properties);
    return result;
  }
}
