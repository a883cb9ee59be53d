/*
 * Carries out the data-object step of blueprint generation. It passes the candidate data object,
 * its system of record and the record API configuration straight to the data object generator that
 * the injected RuleGenFactoryAdapter supplies, and keeps no other state.
 */
package com.lanritec.platform.newappapi.internal.generate.datamgmt;

import com.lanritec.pegarules.priv.newapplication.datamgmt.IDataObjectManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateDataObject;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateSystemOfRecord;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;

import jakarta.inject.Inject;

/**
 * Responsible for orchestrating the given data objects generation from a blueprint.
 */
public class DataObjectManager implements IDataObjectManager
{
  private final RuleGenFactoryAdapter ruleGenFactoryAdapter;

  @Inject
  public DataObjectManager(RuleGenFactoryAdapter ruleGenFactoryAdapter)
  {
    this.ruleGenFactoryAdapter = ruleGenFactoryAdapter;
  }

  @Override
  public void generateDataObjectsForBlueprint(CandidateDataObject candidateDataObject,
      CandidateSystemOfRecord candidateSystemOfRecord, RecordAPIConfiguration recordApiToMap) {
    // The generator is fetched from the adapter on each call, so whatever the factory returns at
    // that moment is used.
    this.ruleGenFactoryAdapter.getDataObjectGenerator().generateExternalDataObjectsFromBlueprint(candidateDataObject, candidateSystemOfRecord, recordApiToMap);
  }
}
