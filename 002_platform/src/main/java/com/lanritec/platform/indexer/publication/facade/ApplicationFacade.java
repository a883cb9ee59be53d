package com.lanritec.platform.indexer.publication.facade;

import com.google.common.collect.Multimap;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI;

import java.util.Optional;
import java.util.Set;

/**
 * What the publication reads of the applications: their rulesets, cases and data, and the relevant
 * records of classes.
 */
public interface ApplicationFacade {

  /**
   * @return the application a ruleset belongs to.
   */
  Optional<DataModelPublicationAPI.ApplicationData> fetchApplicationOfRuleset(String aRulesetName);

  /**
   * Sets or clears the system's lock that marks a publication in progress.
   */
  void updateSystemPublicationLock(boolean aLocked);

  /**
   * @return the active relevant property records (record ids) by context class, except those of
   *     the rulesets.
   */
  Multimap<String, String> fetchAllRelevantRecords(Set<String> aExcludedRulesets);

  /**
   * @return the case and data classes of the applications, except those of the rulesets.
   */
  Set<String> fetchAllApplicationCasesAndData(Set<String> aExcludedRuleSets);
}
