/*
 * Turns an indexable group into the JSON text of a publish request, using the Jackson tree model.
 * It builds a request root, a nested model object and one class object per entity, in the group's
 * order. Properties are written recursively, so a property with a structure nests its own
 * properties array to any depth. The shared ObjectMapper only creates nodes and holds no per-call
 * state.
 */
package com.lanritec.platform.indexer.internal.storage.srs.publisher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;

/**
 * Writes the publication request of a data model for the SRS MODEL endpoint: the operation
 * "publish" with the model's name, publication time and classes (entities) with their keys and
 * properties.
 */
public class SRSPublicationGenerator {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final ObjectMapper JSON = new ObjectMapper();

  public String generatePublicationQuery(IndexableGroup aDataModel) {
    // put returns the node itself, so this chain yields the request root, not a child.
    ObjectNode request = JSON.createObjectNode().put("operation", "publish");
    ObjectNode model = request.putObject("model");
    model.put("name", aDataModel.getGroupName());
    model.put("publicationTime", aDataModel.getPublicationTime());
    ArrayNode classes = model.putArray("classes");
    for (IndexableEntity entity : aDataModel.getEntities()) {
      ObjectNode publishedClass = classes.addObject();
      publishedClass.put("name", entity.getEntityName());
      publishedClass.put("className", entity.getDbClassName());
      publishedClass.put("label", entity.getEntityLabel());
      publishedClass.put("category", entity.getCategoryType().getName());
      publishedClass.put("type", entity.getEntityType().name());
      publishedClass.put("unstructured", entity.hasUnstructuredData());
      // Each putArray runs even when the source is empty, so parents, keys and ftsExcluded always
      // appear, possibly as []. The method reference binds the new array once, before forEach adds
      // to it.
      entity.getParents().forEach(publishedClass.putArray("parents")::add);
      entity.getKeyProperties().getPropertyNames().forEach(publishedClass.putArray("keys")::add);
      entity.getFtsExcludedProperties().forEach(publishedClass.putArray("ftsExcluded")::add);
      writeProperties(publishedClass.putArray("properties"), entity.getDirectStructure());
    }
    // toString on a Jackson node gives its JSON text.
    return request.toString();
  }

  private static void writeProperties(ArrayNode aProperties, IndexablePropertyBag aBag) {
    for (IndexableProperty property : aBag.getProperties()) {
      ObjectNode node = aProperties.addObject().put("name", property.getName());
      // A missing type is left out of the object rather than written as JSON null.
      if (null != property.getType()) {
        node.put("type", property.getType());
      }
      property.getGeneratorName().ifPresent(generator -> node.put("generator", generator));
      // The generator and the nested structure are written only when present; a structure recurses
      // into a new properties array of this node.
      property.getStructure().ifPresent(structure -> writeProperties(node.putArray("properties"), structure));
    }
  }
}
