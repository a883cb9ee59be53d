/*
 * Immutable value for one ID generation log entry: the reservation's batch size, prefix and last
 * reserved ID, its service field and row key, the node it ran on, a message and a timestamp. The
 * constructor sets every field once, and the package-private getters read them.
 */
package com.lanritec.platform.datastore.id.internal;

import java.util.Date;

/** One Log-BatchIDGeneration entry. */
class IdGenerationLogDTO {
	private final Date timeStamp;
	private final long batchValue;
	private final String prefix;
	private final long lastReservedId;
	private final String serviceField;
	private final String uniqueIdInskey;
	private final String nodeId;
	private final String message;

	IdGenerationLogDTO(Date aTimeStamp, long aBatchValue, String aPrefix, long aLastReservedId, String aServiceField,
			String aUniqueIdInskey, String aNodeId, String aMessage) {
		timeStamp = aTimeStamp;
		batchValue = aBatchValue;
		prefix = aPrefix;
		lastReservedId = aLastReservedId;
		serviceField = aServiceField;
		uniqueIdInskey = aUniqueIdInskey;
		nodeId = aNodeId;
		message = aMessage;
	}

	Date getTimeStamp() { return timeStamp; }
	long getBatchValue() { return batchValue; }
	String getPrefix() { return prefix; }
	long getLastReservedId() { return lastReservedId; }
	String getServiceField() { return serviceField; }
	String getUniqueIdInskey() { return uniqueIdInskey; }
	String getNodeId() { return nodeId; }
	String getMessage() { return message; }
}
