package com.lanritec.platform.datastore;

/** Listens to a data store; registered with the ID persistence service. */
public interface DataStoreListener {
}
