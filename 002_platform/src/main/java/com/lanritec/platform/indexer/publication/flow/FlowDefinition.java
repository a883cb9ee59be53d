package com.lanritec.platform.indexer.publication.flow;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.indexer.engine.model.management.DataModelSender;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.List;
import java.util.Objects;

/**
 * A publication flow of a storage (bound in the injector's set of flows): its name, the
 * transformers a data model goes through and the sender that hands it to the storage. Its
 * identifier (toString) is key(storage, name).
 */
public class FlowDefinition {

  private final ExternalStorageService storage;
  private final String name;
  private final List<FlowTransformer> transformers;
  private final DataModelSender sender;

  public FlowDefinition(ExternalStorageService aStorage, String aName, List<FlowTransformer> aTransformers,
      DataModelSender aSender) {
    storage = Objects.requireNonNull(aStorage);
    name = Objects.requireNonNull(aName);
    transformers = ImmutableList.copyOf(aTransformers);
    sender = Objects.requireNonNull(aSender);
  }

  /**
   * @return the identifier of the flow of the name for the storage.
   */
  public static String key(ExternalStorageService aStorage, String aName) {
    return aStorage.getPrefix() + "/" + aName;
  }

  public ExternalStorageService getStorage() {
    return storage;
  }

  public String getName() {
    return name;
  }

  public List<FlowTransformer> getTransformers() {
    return transformers;
  }

  public DataModelSender getSender() {
    return sender;
  }

  @Override
  public String toString() {
    return key(storage, name);
  }
}
