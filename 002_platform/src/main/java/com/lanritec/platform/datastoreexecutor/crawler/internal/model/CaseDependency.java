package com.lanritec.platform.datastoreexecutor.crawler.internal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A class whose instances depend on their parent's: the property of the class that holds the
 * parent's key, and the classes that depend on it in turn.
 */
public class CaseDependency {
  private final String className;
  private final String parentKeyProperty;
  private final List<CaseDependency> dependencies;

  public CaseDependency(String aClassName, String aParentKeyProperty) {
    this(aClassName, aParentKeyProperty, new ArrayList<>());
  }

  public CaseDependency(String aClassName, String aParentKeyProperty, List<CaseDependency> aDependencies) {
    className = aClassName;
    parentKeyProperty = aParentKeyProperty;
    dependencies = aDependencies;
  }

  public String getClassName() {
    return className;
  }

  public String getParentKeyProperty() {
    return parentKeyProperty;
  }

  public List<CaseDependency> getDependencies() {
    return dependencies;
  }
}
