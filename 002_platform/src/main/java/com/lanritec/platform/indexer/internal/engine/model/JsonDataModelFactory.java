/*
 * Parses a JSON object of entity definitions into an IndexableGroup stored in the BI storage. Each
 * field becomes one entity named by the field name. Its class defaults to that name, and its
 * property list defaults to empty.
 */
package com.lanritec.platform.indexer.internal.engine.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds a BI group with no data model record behind it from JSON property definitions: an object
 * of entity names, each with its "className" and the names of its "properties".
 */
public class JsonDataModelFactory {

  private static final ObjectMapper JSON = new ObjectMapper();

  public IndexableGroup buildGroup(String groupId, String propertyDefJson) {
    JsonNode definitions;
    try {
      // Malformed JSON is wrapped in an IndexerException that names the group.
      definitions = JSON.readTree(propertyDefJson);
    } catch (IOException e) {
      throw new IndexerException("The property definitions of the group '" + groupId + "' are not JSON", e);
    }
    // A root that is an array or a scalar is rejected here, and the null check covers a readTree
    // result of null.
    if (null == definitions || !definitions.isObject()) {
      throw new IndexerException("The property definitions of the group '" + groupId + "' are not a JSON object");
    }
    IndexableGroup.Builder builder = new IndexableGroup.Builder("model-without-db-representation", groupId);
    for (Iterator<Map.Entry<String, JsonNode>> entities = definitions.fields(); entities.hasNext(); ) {
      Map.Entry<String, JsonNode> entity = entities.next();
      List<String> properties = new ArrayList<>();
      entity.getValue().path("properties").forEach(property -> properties.add(property.asText()));
      // A missing "properties" is a missing node that iterates nothing, giving no properties.
      // asText(default) falls back to the entity name when "className" is absent. For example,
      // {"Orders":{"properties":["a","b"]}} gives entity Orders of class Orders with properties a
      // and b.
      builder.entity(IndexableEntity.entity(entity.getKey(), entity.getValue().path("className").asText(entity.getKey())).properties(properties));
    }
    // Every group built here uses the PEGA_BI storage, whatever the JSON says.
    return builder.storageService(ExternalStorageServiceImpl.PEGA_BI).build();
  }
}
