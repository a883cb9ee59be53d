package com.lanritec.platform.indexer.internal.publication.flow;

/**
 * What the publication knows of classes by their names.
 */
public final class FlowSourceUtility {

  private FlowSourceUtility() {
  }

  /**
   * @param aClassName a class name.
   * @return the metadata type of the class from the base class it is under: Work, Data, Rule,
   *     EmbedClass, else Other.
   */
  public static String fetchKnownMetadataType(String aClassName) {
    if (aClassName.startsWith("Work-")) {
      return "Work";
    }
    if (aClassName.startsWith("Data-")) {
      return "Data";
    }
    if (aClassName.startsWith("Rule-")) {
      return "Rule";
    }
    if (aClassName.startsWith("Embed-")) {
      return "EmbedClass";
    }
    return "Other";
  }
}
