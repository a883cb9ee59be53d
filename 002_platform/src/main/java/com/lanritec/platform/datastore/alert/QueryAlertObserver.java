package com.lanritec.platform.datastore.alert;

/** Observes query execution alerts. */
public interface QueryAlertObserver {
}
