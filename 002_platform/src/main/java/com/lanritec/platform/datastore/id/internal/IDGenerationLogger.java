package com.lanritec.platform.datastore.id.internal;

/** Writes ID generation drift entries. */
@com.google.inject.ImplementedBy(IDGenerationAsyncLogger.class)
public interface IDGenerationLogger {
	void log(IdGenerationLogDTO aPayload);
}
