/*
 * Reports, as a Boolean, whether the class definition of the page's pxObjClass is mapped to an
 * external table. It does this under a generator name fixed at construction, so one implementation
 * can be registered under several names.
 */
package com.lanritec.platform.indexer.internal.engine.serializer.generator;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;

/**
 * Whether the instance's class is stored in an external table.
 */
public class IsExternalGenerator implements PropertyValueGenerator {

  /**
   * The name that getGeneratorName returns; it is set once per instance.
   */
  private final String name;

  /** The generator of the name (DataIsExternalGenerator, WorkIsExternalGenerator, RuleIsExternalGenerator). */
  public IsExternalGenerator(String name) {
    this.name = name;
  }

  @Override
  public String getGeneratorName() {
    return name;
  }

  @Override
  public Object generateValue(IndexableProperty property, ClipboardPage sourcePage) {
    try {
      return ThreadContainer.get().getDatabase().getClassDef(sourcePage.getString("pxObjClass")).isMappedToExternalTable();
    } catch (DatabaseException e) {
      // If the class definition cannot be read, the value is false instead of an error, so such a
      // class is indexed as not external.
      return false;
    }
  }
}
