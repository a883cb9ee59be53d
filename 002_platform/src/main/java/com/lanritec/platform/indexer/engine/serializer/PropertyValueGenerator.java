package com.lanritec.platform.indexer.engine.serializer;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;

/**
 * Computes the value of a generated property of an instance being indexed (bound in the
 * injector's set of generators; a published property names its generator).
 */
public interface PropertyValueGenerator {

  String getGeneratorName();

  Object generateValue(IndexableProperty aProperty, ClipboardPage aSourcePage);
}
