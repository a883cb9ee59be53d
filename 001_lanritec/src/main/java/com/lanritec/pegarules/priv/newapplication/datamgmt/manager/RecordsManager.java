/*
 * Single-method contract that loads records, given as a JSON string, into a named data object
 * class.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.manager;

import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;

/**
 * Interface manage create records
 */
public interface RecordsManager {
	void populateRecords(String dataObjectClassName, String recordsJSON) throws InvalidStreamError;
}
