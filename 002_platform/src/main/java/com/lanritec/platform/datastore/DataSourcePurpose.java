package com.lanritec.platform.datastore;

/** What a database connection is taken for. */
public enum DataSourcePurpose {
	STANDARD
}
