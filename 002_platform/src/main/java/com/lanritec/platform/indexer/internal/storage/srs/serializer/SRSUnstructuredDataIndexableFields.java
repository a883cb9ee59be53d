package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The property types whose values the search service takes as unstructured text: all but passwords
 * and Java objects.
 */
class SRSUnstructuredDataIndexableFields {

  private static final Set<Character> NOT_PARSABLE = ImmutableSet.of('P', 'J', 'O');

  boolean hasParsablePropertyType(char type) {
    return !NOT_PARSABLE.contains(type);
  }
}
