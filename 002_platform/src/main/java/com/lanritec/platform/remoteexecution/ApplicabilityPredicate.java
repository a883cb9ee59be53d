package com.lanritec.platform.remoteexecution;

import java.io.Serializable;

/**
 * Decided on each member: whether a task applies there.
 */
public interface ApplicabilityPredicate extends Serializable {
    boolean isApplicable();
}
