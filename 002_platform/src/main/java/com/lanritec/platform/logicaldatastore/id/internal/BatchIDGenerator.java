/*
 * Hands out string IDs built from a prefix and a number, reserving numbers from the persistence
 * service in batches so that most calls are served from memory. getID checks the prefix and, under
 * the instance lock, has getOrCreateCurrentID advance the in-memory counter for that prefix. When
 * no batch exists yet or the batch is used up, createNextBatchOfIDs opens a STANDARD connection,
 * reserves batchSize numbers and stores a fresh CurrentID in idMap. registerListener and
 * prepareIdGenerationUpgradeInternal pass straight through to the persistence service.
 */
package com.lanritec.platform.logicaldatastore.id.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.id.IDGenerationPersistanceService;
import com.lanritec.platform.datastore.id.QueryTargetInformation;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.id.IDGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that manages ID generation & pre-reservation. During this ID will be reserved in advance with chunk/Batch size 
 */

@Singleton
public class BatchIDGenerator implements IDGenerator {

	private static final String VERSION = ModuleVersion
			.register("$Id:$");

	static final LogHelper oLog = new LogHelper(BatchIDGenerator.class);
	private final IDGenerationPersistanceService dbPersistentService;
	private final ConnectionBroker connectionBroker;
	/**
	 * Per-prefix reservation state in a plain HashMap; it is read and written only through getID,
	 * whose synchronized lock guards it.
	 */
	private final Map<String, CurrentID> idMap = new HashMap<>();
	private final IDGeneratorSettings idGeneratorSettings;

	/**
	 * lastIDProvided is the number most recently handed out; currentMaximumIDValue is the last
	 * number of the reserved batch, inclusive.
	 */
	private class CurrentID {
		long currentMaximumIDValue;
		long lastIDProvided;
	}

	@Inject
	public BatchIDGenerator(final IDGenerationPersistanceService dbPersistentService,
			final ConnectionBroker connectionBroker, 
			final IDGeneratorSettings idGeneratorSettings) {
		super();
		this.dbPersistentService = dbPersistentService;
		this.connectionBroker = connectionBroker;
		this.idGeneratorSettings = idGeneratorSettings;
	}

	@Override
	public synchronized String getID(final String prefix, final QueryTargetInformation queryTargetInformation) {
		if (StringUtils.isBlank(prefix)) {
			throw new IllegalArgumentException("Prefix must be provided to generate an ID");
		}

		CurrentID id = getOrCreateCurrentID(prefix, queryTargetInformation);
		return prefix + id.lastIDProvided;
	}

	@Override
	public void registerListener(DataStoreListener dataStoreListener) {
		dbPersistentService.registerListener(dataStoreListener);

	}

	@Override
	public boolean prepareIdGenerationUpgradeInternal(String aPrefix, long lastReservedId,
			QueryTargetInformation queryTargetInformation) {
		// The connection is closed by try-with-resources once the persistence call returns or
		// throws.
		try(Connection conn = connectionBroker.getConnection(queryTargetInformation.getDatabaseName(), DataSourcePurpose.STANDARD)){
			return dbPersistentService.prepareCaseTypeForUpgrade(aPrefix, lastReservedId, conn,
					queryTargetInformation);
		}
	}

	/*
	 * Provide the next ID for prefix, reserving a new batch when needed
	 */
	private CurrentID getOrCreateCurrentID(String prefix, QueryTargetInformation queryTargetInformation) {
		CurrentID id = idMap.get(prefix);

		// A new batch's first ID is returned without increment, because createNextBatchOfIDs
		// already sets lastIDProvided to the start of the batch.
		if (id == null || id.lastIDProvided >= id.currentMaximumIDValue) {
			id = createNextBatchOfIDs(prefix, queryTargetInformation, id);
		} else {
			id.lastIDProvided = id.lastIDProvided + 1;
		}
		return id;
	}

	private CurrentID createNextBatchOfIDs(String prefix, QueryTargetInformation queryTargetInformation,
			CurrentID currentId) {
		// gets the next batch, updates the reserved ID information for that
		// prefix
		final long batchSize = idGeneratorSettings.getBatchSize(prefix);
		long finalIDInNewBatch;
		try (Connection conn = connectionBroker.getConnection(queryTargetInformation.getDatabaseName(),
				DataSourcePurpose.STANDARD)) {
			 // The returned value is treated as the last number of the new batch; the connection
			 // is closed before any in-memory state changes, so a failed reservation leaves idMap
			 // untouched.
			 finalIDInNewBatch = dbPersistentService.reserveBatch(prefix, conn, queryTargetInformation, batchSize);
		}

		// A lower maximum than before is only logged; the new batch still replaces the old one.
		if (currentId != null && finalIDInNewBatch < currentId.currentMaximumIDValue) {
			oLog.error("PyreservedID was changed from [%d] to a lower value [%d]", new Object[] {
					currentId.currentMaximumIDValue, finalIDInNewBatch });
		}
		CurrentID id = new CurrentID();
		// With batchSize 1000 and finalIDInNewBatch 5000, the first ID is 4001 and the maximum is
		// 5000, so 1000 IDs are served before the next reservation.
		id.lastIDProvided = finalIDInNewBatch - batchSize + 1;
		id.currentMaximumIDValue = finalIDInNewBatch;
		idMap.put(prefix, id);
		return id;

	}

}
