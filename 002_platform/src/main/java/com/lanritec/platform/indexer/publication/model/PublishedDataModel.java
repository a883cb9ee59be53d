package com.lanritec.platform.indexer.publication.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The data model of an application being published: its classes by name.
 */
public class PublishedDataModel {

  private final String appName;
  private final String trackingId;
  private final Map<String, PublishedClass> classes = new LinkedHashMap<>();

  /**
   * @param aAppName    the application (the model's name).
   * @param aTrackingId the tracking id of the publication, or null.
   */
  public PublishedDataModel(String aAppName, String aTrackingId) {
    appName = Objects.requireNonNull(aAppName);
    trackingId = aTrackingId;
  }

  public String getAppName() {
    return appName;
  }

  public Optional<String> getTrackingId() {
    return Optional.ofNullable(trackingId);
  }

  public boolean hasClass(String aClassName) {
    return classes.containsKey(aClassName);
  }

  /**
   * @return the class of the name.
   * @throws IllegalArgumentException when the model has no such class.
   */
  public PublishedClass fetchClass(String aClassName) {
    PublishedClass publishedClass = classes.get(aClassName);
    if (null == publishedClass) {
      throw new IllegalArgumentException("The data model '" + appName + "' has no class '" + aClassName + "'");
    }
    return publishedClass;
  }

  /**
   * Adds the class; one of the same name is replaced.
   */
  public void addClass(PublishedClass aClass) {
    classes.put(aClass.getClassName(), aClass);
  }

  public Collection<PublishedClass> getClasses() {
    return classes.values();
  }
}
