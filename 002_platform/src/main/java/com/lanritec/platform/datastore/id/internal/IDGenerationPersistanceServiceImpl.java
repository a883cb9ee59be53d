/*
 * Keeps per-prefix ID counters in the table that the caller's target names, on PostgreSQL.
 * reserveBatch first makes sure the prefix has a row. It then moves the counter on in one
 * statement, which also returns the counter as it was; that old value goes to the drift detector
 * before the new highest ID is returned. prepareCaseTypeForUpgrade can raise a counter but never
 * lowers it. Only the statements are closed here; the connection and its transaction stay with the
 * caller.
 */
package com.lanritec.platform.datastore.id.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.id.IDGenerationPersistanceService;
import com.lanritec.platform.datastore.id.QueryTargetInformation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reserves ID ranges in the table the target names (pyprefix, pylastreservedid, pxservicefield): one
 * UPDATE ... RETURNING moves the last reserved ID on and writes its service field; the row as it was goes to
 * the drift detector.
 */
@Singleton
public class IDGenerationPersistanceServiceImpl implements IDGenerationPersistanceService {
	/**
	 * SQL template that yields the PostgreSQL Base64 of the UTF-8 text of whatever expression
	 * fills %s, so the database writes the service field in the same statement as the counter.
	 */
	private static final String SERVICE_FIELD = "encode(convert_to((%s)::text, 'UTF8'), 'base64')";

	private final IDGenerationDriftDetector driftDetector;
	private final List<DataStoreListener> listeners = new CopyOnWriteArrayList<>();

	@Inject
	public IDGenerationPersistanceServiceImpl(IDGenerationDriftDetector aDriftDetector) {
		driftDetector = aDriftDetector;
	}

	@Override
	public long reserveBatch(String aPrefix, Connection aConnection, QueryTargetInformation aTarget, long aBatchSize) {
		String table = aTarget.getTableName();
		java.sql.Connection connection = aConnection.getJdbcConnection();
		try {
			// Creates the prefix's row at 0 when it is missing and leaves an existing row alone,
			// so the update below finds a row to move on.
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table
					+ " (pyprefix, pylastreservedid, pxservicefield) VALUES (?, 0, " + String.format(SERVICE_FIELD, "0")
					+ ") ON CONFLICT (pyprefix) DO NOTHING")) {
				insert.setString(1, aPrefix);
				insert.executeUpdate();
			}
			// The subquery locks the row with FOR UPDATE and keeps its old values, so RETURNING
			// gives both the new counter and the row as it was; e.g. counter 100 and batch 50 set
			// it to 150 with a service field for 150, and return 150, 100 and the old field.
			try (PreparedStatement update = connection.prepareStatement("UPDATE " + table
					+ " u SET pylastreservedid = old.pylastreservedid + ?, pxservicefield = "
					+ String.format(SERVICE_FIELD, "old.pylastreservedid + ?")
					+ " FROM (SELECT pyprefix, pylastreservedid, pxservicefield FROM " + table
					+ " WHERE pyprefix = ? FOR UPDATE) old WHERE u.pyprefix = old.pyprefix"
					+ " RETURNING u.pylastreservedid, old.pylastreservedid, old.pxservicefield")) {
				update.setLong(1, aBatchSize);
				update.setLong(2, aBatchSize);
				update.setString(3, aPrefix);
				try (ResultSet rows = update.executeQuery()) {
					rows.next();
					driftDetector.validateIdAndLog(new IDGenerationInfo(rows.getLong(2), rows.getString(3)), aPrefix,
							aBatchSize);
					return rows.getLong(1);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot reserve IDs for prefix " + aPrefix, e);
		}
	}

	/** Sets the prefix's last reserved ID (and its service field) when it is lower. */
	@Override
	public boolean prepareCaseTypeForUpgrade(String aPrefix, long aLastReservedId, Connection aConnection,
			QueryTargetInformation aTarget) {
		try (PreparedStatement update = aConnection.getJdbcConnection().prepareStatement("INSERT INTO "
				+ aTarget.getTableName() + " (pyprefix, pylastreservedid, pxservicefield) VALUES (?, ?, "
				+ String.format(SERVICE_FIELD, "?::bigint") + ") ON CONFLICT (pyprefix) DO UPDATE SET"
				+ " pylastreservedid = EXCLUDED.pylastreservedid, pxservicefield = EXCLUDED.pxservicefield"
				+ " WHERE " + aTarget.getTableName() + ".pylastreservedid < EXCLUDED.pylastreservedid")) {
			update.setString(1, aPrefix);
			update.setLong(2, aLastReservedId);
			update.setLong(3, aLastReservedId);
			return update.executeUpdate() > 0;
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot prepare IDs for prefix " + aPrefix, e);
		}
	}

	@Override
	public void registerListener(DataStoreListener aListener) {
		listeners.add(aListener);
	}
}
