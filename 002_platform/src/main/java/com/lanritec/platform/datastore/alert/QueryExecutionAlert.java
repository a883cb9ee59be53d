package com.lanritec.platform.datastore.alert;

/** An alert raised by a query execution; its message comes from a method the observer's annotation marks. */
public interface QueryExecutionAlert {
	boolean isQueryOnlyMode();
}
