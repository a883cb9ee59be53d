package com.lanritec.platform.datastore.id;

import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.connection.Connection;

/** Keeps the reserved ID ranges in the database. */
public interface IDGenerationPersistanceService {
	/** Reserves the next aBatchSize IDs for the prefix and returns the highest of them. */
	long reserveBatch(String aPrefix, Connection aConnection, QueryTargetInformation aTarget, long aBatchSize);

	boolean prepareCaseTypeForUpgrade(String aPrefix, long aLastReservedId, Connection aConnection,
			QueryTargetInformation aTarget);

	void registerListener(DataStoreListener aListener);
}
