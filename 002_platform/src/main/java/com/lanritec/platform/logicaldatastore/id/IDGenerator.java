/*
 * Declares an ID source: IDs for a prefix and query target, listener registration, and preparing
 * an ID-generation upgrade from the last reserved number.
 */
package com.lanritec.platform.logicaldatastore.id;

import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.id.QueryTargetInformation;

/** Hands out IDs: a prefix followed by a number. */
public interface IDGenerator {
	String getID(String aPrefix, QueryTargetInformation aQueryTargetInformation);

	void registerListener(DataStoreListener aDataStoreListener);

	boolean prepareIdGenerationUpgradeInternal(String aPrefix, long aLastReservedId,
			QueryTargetInformation aQueryTargetInformation);
}
