package com.lanritec.platform.indexer.internal.engine.model.parser;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;

/**
 * Builds the structure of a class of a data model page: its properties (pyProperties), a page or
 * page list property with the structure of its class taken from the scan (a class resolved
 * earlier; else its keys).
 */
class ClassModelReferenceResolver {

  private final DataModelScan scan;
  private final ClipboardPage classModel;

  /**
   * @param aScan       the scan with the flat definitions of every class.
   * @param aClassModel the class's entry of the data model page.
   */
  ClassModelReferenceResolver(DataModelScan aScan, ClipboardProperty aClassModel) {
    scan = aScan;
    classModel = aClassModel.getPageValue();
  }

  IndexablePropertyBag createRootPropertyBag() {
    IndexablePropertyBag.Builder bag = new IndexablePropertyBag.Builder();
    ClipboardProperty properties = classModel.containsKey("pyProperties") ? classModel.getProperty("pyProperties") : null;
    if (null != properties && properties.isList()) {
      for (ClipboardProperty entry : properties) {
        ClipboardPage property = entry.getPageValue();
        String embeddedClass = ParsingUtilities.blankToNull(property.getString("pyEmbeddedClass"));
        IndexablePropertyBag structure = null == embeddedClass ? null
            : scan.fetchResolvedClass(embeddedClass).orElseGet(() -> scan.fetchKeyProperties(embeddedClass));
        bag.property(new IndexableProperty(property.getString("pyPropertyName"),
            ParsingUtilities.blankToNull(property.getString("pyPropertyType")),
            ParsingUtilities.blankToNull(property.getString("pyGeneratorName")), structure));
      }
    }
    return bag.build();
  }
}
