package com.lanritec.platform.datastore.id;

/** Where an ID reservation goes: the database and the table of reserved IDs. */
public class QueryTargetInformation {
	private final String databaseName;
	private final String tableName;

	public QueryTargetInformation(String aDatabaseName, String aTableName) {
		databaseName = aDatabaseName;
		tableName = aTableName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getTableName() {
		return tableName;
	}
}
