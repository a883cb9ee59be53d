package com.lanritec.pegarules.priv.newapplication.datamgmt;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateDataObject;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateSystemOfRecord;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;

/**
 * Interface for generate data objects
 */
public interface IDataObjectGenerator {
    /**
     * Generate Data Objects from Blueprint
     * @param candidateDataTable The data table model
     * @param configuration The configuration model
     */
    void generateExternalDataObjectsFromBlueprint(CandidateDataObject candidateDataTable, CandidateSystemOfRecord candidateDxSource, RecordAPIConfiguration configuration);
}
