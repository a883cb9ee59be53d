package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;

/**
 * The value a property is indexed with: a scalar's value, nothing for pages, lists and groups.
 */
public class ClipboardPropertyToValueConverter {

  public Object tryToValue(ClipboardProperty property) {
    if (property.isPage() || property.isList() || property.isGroup()) {
      return null;
    }
    return property.getStringValue();
  }
}
