package com.lanritec.platform.datastore.id.internal;

import java.util.Date;
import java.util.Optional;

/** A prefix's row as it was before a reservation: its last reserved ID and its service field. */
class IDGenerationInfo {
	private final Long lastReservedId;
	private final String serviceField;
	private final Date timeStamp = new Date();

	IDGenerationInfo(Long aLastReservedId, String aServiceField) {
		lastReservedId = aLastReservedId;
		serviceField = aServiceField;
	}

	Optional<Long> getLastReservedId() {
		return Optional.ofNullable(lastReservedId);
	}

	Optional<String> getAggregatedField() {
		return Optional.ofNullable(serviceField);
	}

	long getAggregatedFieldPyLastReservedField() {
		return lastReservedId;
	}

	String getAggregatedFieldPxServiceFiled() {
		return serviceField;
	}

	Date getTimeStamp() {
		return timeStamp;
	}
}
