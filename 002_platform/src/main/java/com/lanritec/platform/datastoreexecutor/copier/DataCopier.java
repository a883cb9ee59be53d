/*
 * Reads the rows of one crawled batch from the database, writes them as a single object in
 * secondary storage, and then records the outcome in the batch's archival metadata. copy picks the
 * object's location and the status, and readRows builds the object's bytes in memory. The status
 * update runs whether the copy worked or not.
 */
package com.lanritec.platform.datastoreexecutor.copier;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.DatabaseConnection;
import com.lanritec.pegarules.data.external.access.DatabasePreparedStatement;
import com.lanritec.pegarules.data.external.access.DatabaseResultSetAPI;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLInfo;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.copier.internal.DataArchivalHelper;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;
import com.lanritec.stubs.s3.S3ObjectStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.inject.Inject;

/**
 * Copies a crawled batch to the secondary storage: reads the rows of its cases, their dependents
 * and their history (DataArchivalHelper's query), stores them as one object (a JSON line per row:
 * key, class, parent key, the stream in Base64 and the concatenated columns of a table without
 * stream) and marks the batch's metadata Archived with the object's location; a batch that
 * cannot be copied is marked Archive-Failed.
 */
public class DataCopier {
  private static final LogHelper oLog = new LogHelper("datastoreexecutor.copier.DataCopier");
  /**
   * Keys of each JSON line, matched to the result columns by position: the first key takes column
   * 1, and so on.
   */
  private static final String[] COLUMNS = {"pzInsKey", "pxObjClass", "parentInsKey", "pzPVStream", "ConcatenatedColumn"};

  private final PRDataProviderForModules dataProvider;
  private final DataBroker dataBroker;
  private final ArchiverSettings archiverSettings;
  private final S3ObjectStore secondaryStorage;
  private final ObjectMapper mapper = new ObjectMapper();

  @Inject
  public DataCopier(PRDataProviderForModules aDataProvider, DataBroker aDataBroker, ArchiverSettings aArchiverSettings,
      S3ObjectStore aSecondaryStorage) {
    dataProvider = aDataProvider;
    dataBroker = aDataBroker;
    archiverSettings = aArchiverSettings;
    secondaryStorage = aSecondaryStorage;
  }

  public void copy(DataArchivalBatch aBatch, String aBatchName) {
    // Root of the store, recorded with the metadata so the object can be found from the root plus
    // the location.
    String rootLocation = secondaryStorage.getRoot().toString();
    // Object path made of the batch date, the class, the batch name and a nanosecond clock
    // reading, so two copies under the same batch name get distinct objects.
    String fileLocation = aBatch.getDate() + "/" + aBatch.getClassName() + "/" + aBatchName + "-" + System.nanoTime() + ".json";
    String status = "Archived";
    String comment = "Archived " + aBatch.getCasesInCurrentTransaction().size() + " instances";
    try {
      secondaryStorage.putObject(fileLocation, readRows(aBatch));
    } catch (IOException | SQLException | DatabaseException | RuntimeException e) {
      oLog.error("Copying batch " + aBatchName + " failed", e);
      status = "Archive-Failed";
      comment = "Copy to secondary storage failed: " + e.getMessage();
      // Cleared so the failed batch's metadata gets no object location.
      fileLocation = null;
    }
    try {
      // Runs for both outcomes; a false result only leads to a debug line, and a database error
      // here is logged without a retry.
      if (!dataBroker.updateStatus(aBatch, rootLocation, fileLocation, status, aBatchName, comment, archiverSettings.getInsertBatchSize())) {
        // the history rows of the batch's cases share their case's key, so the counts differ then
        oLog.debug("The rows marked %s differ in number from the instances of batch %s", status, aBatchName);
      }
    } catch (DatabaseException e) {
      oLog.error("Marking batch " + aBatchName + " " + status + " failed", e);
    }
  }

  private byte[] readRows(DataArchivalBatch aBatch) throws IOException, SQLException, DatabaseException {
    NativeSQLInfo query = ((NativeSQLBuilder) DataArchivalHelper.get().getBuilderForCopyToCommandQuery(aBatch, dataProvider))
        .getNativeSQLInfo();
    List<Object> values = new ArrayList<>();
    // The provider returns the statement text and fills values, which are then bound in list order
    // below.
    String sql = dataProvider.preProcessQueryAndUpdatePreparedInserts(query.getSql(), query.getPreparedValues(), values);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DatabaseConnection connection = dataProvider.getConnectionManager().getConnection("PegaDATA", null, true);
    DatabasePreparedStatement statement = null;
    try {
      statement = connection.prepareStatement(sql, aBatch.getClassName(), "SELECT", null);
      for (int i = 0; i < values.size(); i++) {
        // Every parameter is bound as text, and null stays SQL null.
        statement.setString(i + 1, values.get(i) == null ? null : values.get(i).toString());
      }
      DatabaseResultSetAPI rows = statement.executeQuery();
      ResultSet resultSet = rows.getResultSet();
      while (rows.next()) {
        ObjectNode row = mapper.createObjectNode();
        // by position: the selects of the union name their last column differently
        for (int i = 0; i < COLUMNS.length; i++) {
          if ("pzPVStream".equals(COLUMNS[i])) {
            // The stream is binary, so the JSON carries it as Base64; a null stream stays null.
            byte[] stream = resultSet.getBytes(i + 1);
            row.put(COLUMNS[i], stream == null ? null : Base64.getEncoder().encodeToString(stream));
          } else {
            row.put(COLUMNS[i], resultSet.getString(i + 1));
          }
        }
        out.write(mapper.writeValueAsBytes(row));
        // One JSON object per line, so the stored object is a sequence of newline-separated rows.
        out.write('\n');
      }
      rows.close();
    } finally {
      try {
        if (statement != null) {
          statement.close();
        }
      } finally {
        // Inner finally: the connection goes back to the pool even if closing the statement
        // throws.
        dataProvider.getConnectionManager().returnConnection(connection);
      }
    }
    return out.toByteArray();
  }
}
