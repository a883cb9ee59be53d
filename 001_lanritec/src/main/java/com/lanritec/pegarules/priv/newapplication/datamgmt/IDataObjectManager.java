package com.lanritec.pegarules.priv.newapplication.datamgmt;

import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateDataObject;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateSystemOfRecord;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;

/**
 * Generates data objects for a blueprint from a candidate table, its system of record and the
 * record API configuration.
 */
public interface IDataObjectManager {

	/**
	 * Generate data objects for the blueprint.
	 * 
	 * @param candidateDataTable The data table model
	 * @param configuration The configuration
	 */
	public void generateDataObjectsForBlueprint(CandidateDataObject candidateDataTable, CandidateSystemOfRecord candidateDxSource, RecordAPIConfiguration configuration);

}
