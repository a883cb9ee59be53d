/*
 * Supplies a property's value as the class group that the dictionary defines for the page's
 * pxObjClass, and uses the class name itself when the definition gives no group. The property
 * argument is never read.
 */
package com.lanritec.platform.indexer.internal.engine.serializer.generator;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;

/**
 * The class group of the instance's class (the class itself when it has none).
 */
public class ClassGroupGenerator implements PropertyValueGenerator {

  @Override
  public String getGeneratorName() {
    return "ClassGroupGenerator";
  }

  @Override
  public Object generateValue(IndexableProperty property, ClipboardPage sourcePage) {
    String className = sourcePage.getString("pxObjClass");
    String classGroup = ThreadContainer.get().getDictionary().fromDefinition(className, "pyClassGroup");
    // An empty pyClassGroup counts as no group, so a class that belongs to no group is indexed
    // under its own class name.
    return null == classGroup || classGroup.isEmpty() ? className : classGroup;
  }
}
