package com.lanritec.platform.indexer.internal.publication.facade.relevant;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

/**
 * The case or data classes a record makes relevant, with the application and ruleset it is in.
 */
public final class RelevantInformation {

  private static final RelevantInformation EMPTY = new RelevantInformation("", "", ImmutableSet.of());

  private final String applicationName;
  private final String rulesetName;
  private final Set<String> classNames;

  public RelevantInformation(String aApplicationName, String aRulesetName, Collection<String> aClassNames) {
    applicationName = aApplicationName;
    rulesetName = aRulesetName;
    classNames = ImmutableSet.copyOf(aClassNames);
  }

  /**
   * @return information without classes.
   */
  public static RelevantInformation empty() {
    return EMPTY;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public String getRulesetName() {
    return rulesetName;
  }

  public Set<String> getClassNames() {
    return classNames;
  }
}
