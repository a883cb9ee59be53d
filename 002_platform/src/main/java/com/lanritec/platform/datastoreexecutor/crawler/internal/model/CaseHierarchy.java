package com.lanritec.platform.datastoreexecutor.crawler.internal.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A case type and its sub case types. The root also lists every class reached in the hierarchy,
 * itself first.
 */
public class CaseHierarchy {
  private final String caseTypeClass;
  private final List<CaseHierarchy> subCasesList = new ArrayList<>();
  private final Set<String> classesInHierarchy = new LinkedHashSet<>();

  public CaseHierarchy(String aCaseTypeClass) {
    caseTypeClass = aCaseTypeClass;
  }

  public String getCaseTypeClass() {
    return caseTypeClass;
  }

  public List<CaseHierarchy> getSubCasesList() {
    return subCasesList;
  }

  public Set<String> getClassesInHierarchy() {
    return classesInHierarchy;
  }
}
