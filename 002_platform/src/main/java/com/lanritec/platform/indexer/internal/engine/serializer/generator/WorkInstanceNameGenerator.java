/*
 * Names a work instance by its pyLabel and falls back to pyID when the label is null or empty. The
 * property argument is never read.
 */
package com.lanritec.platform.indexer.internal.engine.serializer.generator;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;

/**
 * The name a work instance is shown by: its label, else its ID.
 */
public class WorkInstanceNameGenerator implements PropertyValueGenerator {

  @Override
  public String getGeneratorName() {
    return "WorkInstanceNameGenerator";
  }

  @Override
  public Object generateValue(IndexableProperty property, ClipboardPage sourcePage) {
    String label = sourcePage.getStringIfPresent("pyLabel");
    // A label of "" counts as missing: a page with pyLabel "" and pyID W-12 yields W-12.
    return null == label || label.isEmpty() ? sourcePage.getString("pyID") : label;
  }
}
