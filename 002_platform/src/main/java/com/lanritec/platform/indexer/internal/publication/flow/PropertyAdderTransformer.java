/*
 * A flow step that applies every injected property adder to the data model, in turn, changing the
 * model in place.
 */
package com.lanritec.platform.indexer.internal.publication.flow;

import com.google.common.collect.ImmutableList;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * The flow step that runs every bound property adder on the data model.
 */
public class PropertyAdderTransformer implements FlowTransformer {

  private final List<PropertyAdder> adders;

  @Inject
  public PropertyAdderTransformer(Set<PropertyAdder> aAdders) {
    // The set is copied once into a list, so the adders run in the set's iteration order as it was
    // at construction, on every call.
    adders = ImmutableList.copyOf(aAdders);
  }

  @Override
  public void transform(PublishedDataModel aPublishedDataModel) {
    adders.forEach(adder -> adder.addProperty(aPublishedDataModel));
  }
}
