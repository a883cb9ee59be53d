package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.Optional;

import org.json.simple.JSONObject;

/**
 * Collects the values of an instance that its entity does not index as properties (its
 * unstructured data).
 */
public interface UnstructuredDataConverter {

  Optional<JSONObject> convert(ClipboardPage clipboardPage, IndexableEntity indexableEntity,
                               ClipboardPropertyToValueConverter converter);
}
