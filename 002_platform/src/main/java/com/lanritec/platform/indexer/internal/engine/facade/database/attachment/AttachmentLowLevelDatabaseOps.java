/*
 * Looks up Link-Attachment records for indexing: which of several instance keys have at least one
 * attachment, which attachments belong to one instance (dropping oversized ones that are not kept
 * in a repository), and the deserialized clipboard content of one attachment file record. The
 * first two build engine-style queries with {CLASS:} and {queryPage.pyPreparedValues(n)}
 * placeholders. They bind values on a temporary Code-Pega-List page, run it through the thread
 * facade, read .pxResults, and remove the page in a finally block. readAttachment instead uses a
 * JDBC-style prepared statement on a pooled connection. Instances come from the nested provider,
 * which supplies a new thread facade for each one.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.attachment;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.DatabaseConnection;
import com.lanritec.pegarules.data.external.access.DatabasePreparedStatement;
import com.lanritec.pegarules.data.external.access.DatabaseResultSetAPI;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.internal.engine.serializer.AttachmentKeyByType;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;

public class AttachmentLowLevelDatabaseOps {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private static final LogHelper oLog = new LogHelper(AttachmentLowLevelDatabaseOps.class);
  private final PRDataProviderForModules dataProvider;
  private final PRThreadFacade prThreadFacade;
  
  /**
   * Package-private so tests can inject fakes; in normal use instances come from
   * AttachmentLowLevelDatabaseOpsProvider.
   */
  @VisibleForTesting
  AttachmentLowLevelDatabaseOps(PRDataProviderForModules dataProvider, 
                                PRThreadFacade prThreadFacade) {
    this.dataProvider = dataProvider;
    this.prThreadFacade = prThreadFacade;
  }
  
  /**
   * Returns the given keys that appear as pxLinkedRefFrom on Link-Attachment rows, one entry per
   * matching row with no DISTINCT. For keys [A, B, C], where A has two attachments and C none, the
   * result holds A twice and B once. Empty input returns early without touching the database, so
   * no "IN ()" clause is ever generated.
   */
  List<String> filterKeysWithAttachments(List<String> keys) throws DatabaseException {
  	if (keys.isEmpty()) {
  		return ImmutableList.of();
  	}
    String query = prepareQuery(keys.size());
    ClipboardPage resultsPage = prepareResultPage(keys);
    // The finally block removes the temporary page from the clipboard even when the query throws.
    try {
      prThreadFacade.executeQuery(query, resultsPage);
      return fetchResults(resultsPage);
    } finally {
      clearResultsPage(resultsPage);
    }
  }
  
  /**
   * Returns a list of attachment keys (with attachment type) for a given instance key
   * 
   * @param instanceKey
   *          the instance key
   * @param maximalSizeOfAttachmentInMB
   *          the maximum attachment size (in MB); larger attachments not stored in a repository are skipped.
   * @throws DatabaseException
   */
  List<AttachmentKeyByType> getAttachments(String instanceKey, int maximalSizeOfAttachmentInMB) 
                                                                            throws DatabaseException {
    StringBuilder query = new StringBuilder();
    query.append("SELECT \"pc1\".pxLinkedRefTo AS \"pxLinkedRefTo\", \"pc1\".pxLinkedClassTo AS \"pxLinkedClassTo\", ");
    // The stream byte length needs a vendor-specific function, chosen from the database of the
    // Link-Attachment class: DBMS_LOB.GETLENGTH on Oracle, DATALENGTH on SQL Server, and LENGTH
    // otherwise.
    final String databaseName = prThreadFacade.getClassDefinition("Link-Attachment").getDatabase();
    if( prThreadFacade.getDBInfo(databaseName).isOracle()){
    	query.append("DBMS_LOB.GETLENGTH(\"pc2\".pzPVStream) AS \"pzAttachSize\" ");    					
    }else if (prThreadFacade.getDBInfo(databaseName).isMSSQL()){
    	query.append("DATALENGTH(\"pc2\".pzPVStream) AS \"pzAttachSize\" ");  
    }else{
			query.append("LENGTH(\"pc2\".pzPVStream) AS \"pzAttachSize\" ");    					
    }
    query.append(", \"pc1\".pxStorageType AS \"pxStorageType\" ");

    query.append("FROM {CLASS: ").append("Link-Attachment").append("} \"pc1\" ");
    String tableName = null;
    // If the physical table of Data-WorkAttach-File cannot be resolved, the lookup failure is only
    // logged and a {CLASS:} placeholder is joined instead, for the query engine to resolve.
    try {
        ClassDefinition workAttachClass = dataProvider.getClass("Data-WorkAttach-File");
        tableName = workAttachClass.getTable().getFullyQualifiedTableName();
    } catch (DatabaseException ex) {
        oLog.warn(ex);
        tableName = " {CLASS: Data-WorkAttach-File}";
    }
        query.append("INNER JOIN ").append(tableName).append(" \"pc2\" ");
    query.append("ON (\"pc1\".pxLinkedRefTo = \"pc2\".pzInsKey ");
    query.append(") ");
    
    // The instance key is the single bound value, so it goes into pyPreparedValues(1) below.
    query.append("WHERE \"pc1\".pxLinkedRefFrom = {queryPage.pyPreparedValues(1)} ");
    
    ClipboardPage resultsPage = prThreadFacade.createPage("Code-Pega-List", "queryPage");
    ClipboardProperty preparedValues = resultsPage.getProperty("pyPreparedValues");
    resultsPage.putString("pyObjClass", "Link-Attachment");
    resultsPage.putString("pyMaxRecords", "0");
    preparedValues.add(instanceKey);
    
    List<AttachmentKeyByType> attachments = new LinkedList<>();
    try {
      prThreadFacade.executeQuery(query.toString(), resultsPage);
      
      Iterator<ClipboardProperty> it = resultsPage.getProperty(".pxResults").iterator();
      while (it.hasNext()) {
        ClipboardPage page = it.next().getPageValue();
        String attachmentKey = page.getString("pxLinkedRefTo");
        String attachmentType = page.getString("pxLinkedClassTo");
		// pzAttachSize is the byte length computed in the SELECT above, so the threshold must also
		// be in bytes.
		int attachmentSize = page.getInteger("pzAttachSize");
		boolean isStorageTypeRepo = "Repository".equalsIgnoreCase(page.getString("pxStorageType"));
		
		// The MB limit is converted in int arithmetic, exact up to 2047 MB. With 10 MB the limit
		// is 10,485,760 bytes, so a 10,485,761-byte attachment is skipped unless pxStorageType
		// equals "Repository" in any letter case.
		if (isStorageTypeRepo || attachmentSize <= maximalSizeOfAttachmentInMB * 1024 * 1024) {
          attachments.add(new AttachmentKeyByType(attachmentKey, attachmentType));
		} else {
		    oLog.warn("Attachment [%s] for work object [%s] has been skipped as its size is greater than the configured threshold.", new Object[]{attachmentKey, instanceKey});
		}
      }
    } finally {
      clearResultsPage(resultsPage);
    }
    // Holds attachments in query order, and is empty when the instance has no links or every link
    // was skipped.
    return attachments;
  }
  
  /**
   * Returns attachment stream from the Data-WorkAttach-File class for a given instance key
   * 
   * @param instanceKey
   *          the instance key
   * @throws DatabaseException
   */
  ClipboardPage readAttachment(String instanceKey) throws DatabaseException {
	 ClipboardPage oneResult = null; 
	 String workAttachTable = ""; 
	 String linkAttachTable = "";
	 try {
     workAttachTable = dataProvider.getClass("Data-WorkAttach-File").getTable().getFullyQualifiedTableName();
	 linkAttachTable = dataProvider.getClass("Link-Attachment").getTable().getFullyQualifiedTableName();
	 } catch (Exception e) {
		oLog.error("Error in fetching the table name ", e);		
		throw e;
	}
    StringBuilder query = new StringBuilder();
    query.append("SELECT \"pc1\".pzPvStream AS \"pzPvStream\", \"pc1\".pxAttachName, \"pc2\".pzInsKey, \"pc2\".pyMemo AS \"pyMemo\", \"pc1\".pzInsKey AS \"pzInsKey\", \"pc2\".pxStorageType AS \"pxStorageType\" ");
    
    query.append("FROM ").append(workAttachTable).append(" \"pc1\" ");
    query.append("INNER JOIN ").append(linkAttachTable).append(" \"pc2\" ");
    query.append("ON (\"pc2\".pxLinkedRefTo = \"pc1\".pzInsKey ");
    query.append(") ");
    
    query.append("WHERE \"pc1\".pzInsKey = ? ");
    // The connection is obtained before the try, so the finally block always has one to hand back
    // to the connection manager.
    DatabaseConnection conn = prThreadFacade.getDatabaseConnection(dataProvider);
	DatabasePreparedStatement ps = null;	
    try {
      ps = conn.prepareStatement(query.toString(), null, null, null);
   	  ps.setString(1, instanceKey);
      DatabaseResultSetAPI resultset = ps.executeQuery();      
      byte[] streamBytes;
        // Columns are read by position in SELECT order, so reordering the SELECT list changes
        // which value lands in which property.
        while (resultset.next()) {
        // database type 6 reads the stream as raw bytes instead of a Blob
        if(prThreadFacade.getDBInfo(prThreadFacade.getClassDefinition("Data-WorkAttach-File").getDatabase()).getDatabaseType() == 6){
		    streamBytes = resultset.getResultSet().getBytes(1);
        } else {
        	Blob stream = resultset.getBlob(1);
            // Blob positions are 1-based, so the whole stream is copied from position 1 for its
            // full length, cast to int; the blob is freed once copied.
            streamBytes = stream.getBytes(1L, (int) stream.length());
            stream.free();
        }
        oneResult = prThreadFacade.createPage("Code-Pega-List", "queryPage");
      	adoptFromStream(oneResult, streamBytes);
        oneResult.putString("pxAttachName", resultset.getString(2));
        // Column 3 is the Link-Attachment pzInsKey and is stored as pxAttachKey, while column 5
        // below is the file record's own pzInsKey.
        oneResult.putString("pxAttachKey", resultset.getString(3));
        oneResult.putString("pyMemo", resultset.getString(4));
        oneResult.putString("pzInsKey", resultset.getString(5));
        oneResult.putString("pxStorageType", resultset.getString(6));
    }
     } catch (SQLException e) {
            	// An SQLException is logged and rethrown as a DatabaseException.
            	oLog.error("Caught exception while fetching the attachment for work object " + instanceKey, e);
            	throw new DatabaseException("Caught exception while fetching the attachment for work object " + instanceKey, e);
     } finally {
				// The statement is closed before the connection is returned. A close failure is
				// only logged, so the connection still goes back to the pool.
				try {
					if (null != ps) {
						ps.close();
					}
				} catch (SQLException ex) {
					oLog.warn(
							"Problem closing a statement after loading entries: "
									+ ex.getMessage(),
							ex);
				}
				dataProvider.getConnectionManager().returnConnection(conn);
			}
		return oneResult;
    }
  
  /**
   * Builds one placeholder per key. For 3 keys the clause becomes "IN
   * ({queryPage.pyPreparedValues(1)}, {queryPage.pyPreparedValues(2)},
   * {queryPage.pyPreparedValues(3)})".
   */
  private String prepareQuery(int numberOfValues) {
    StringBuilder query = new StringBuilder();
    query.append("SELECT pxLinkedRefFrom AS \"")
         .append("pxLinkedRefFrom")
         .append("\" ");
    
    query.append("FROM {CLASS: ")
         .append("Link-Attachment")
         .append("} ");
    
    query.append("WHERE pxLinkedRefFrom IN (")
         .append(prepareListOfValues(numberOfValues))
         .append(") ");
    
    return query.toString();
  }
  
  private StringBuilder prepareListOfValues(int size) {
    StringBuilder keysQuery = new StringBuilder();
    // Numbering starts at 1, matching the order in which prepareResultPage appends keys to
    // pyPreparedValues.
    for(int i=1; i <= size; i++) {
      keysQuery.append("{queryPage.pyPreparedValues(")
               .append(i)
               .append(")}");
      // The separator is skipped after the last entry, so the list never ends with a dangling
      // comma.
      if (i < size) {
        keysQuery.append(", ");
      }
    }
    return keysQuery;
  }
  
  private ClipboardPage prepareResultPage(List<String> keys) {
    ClipboardPage resultsPage = prThreadFacade.createPage("Code-Pega-List", "queryPage");
    ClipboardProperty preparedValues = resultsPage.getProperty("pyPreparedValues");
    resultsPage.putString("pyObjClass", "Link-Attachment");
    resultsPage.putString("pyMaxRecords", "0");
    // Keys are appended in list order, so the nth key binds to pyPreparedValues(n) in the
    // generated IN list.
    keys.forEach(preparedValues::add);
    return resultsPage;
  }
  
  private List<String> fetchResults(ClipboardPage resultsPage) {
    List<String> existingKeys = new LinkedList<>();
    Iterator<ClipboardProperty> it = resultsPage.getProperty(".pxResults").iterator();
    while(it.hasNext()) {
      ClipboardPage page = it.next().getPageValue();
      String refFrom = page.getString("pxLinkedRefFrom");
      existingKeys.add(refFrom);
    }
    return existingKeys;
  }
  
  /**
   * Fills the page from its serialized stream form through the ClipboardPageAPI cast. An
   * InvalidStreamError is rethrown unchecked as PRRuntimeException, so readAttachment callers see
   * it without a DatabaseException declaration.
   */
  private void adoptFromStream(ClipboardPage oneResult, byte[] streamBytes) {
    try {
  	  ClipboardPageAPI cp = (ClipboardPageAPI)oneResult;
      cp.adoptStreamForm(streamBytes);
    } catch(InvalidStreamError streamexception) {
      throw new PRRuntimeException("Error while creating ClipboardPage from Data-WorkAttach-File class blob.",
                                   streamexception);
    }
  }

  private void clearResultsPage(ClipboardPage resultsPage) {
	if (resultsPage != null) {
		resultsPage.removeFromClipboard();
	}
  }
  
  /**
   * Each get() builds a new ops object. The injected constructor's supplier wraps
   * ThreadContainer.get() at that moment, so the facade is bound to whichever thread calls get().
   */
  public static class AttachmentLowLevelDatabaseOpsProvider implements Provider<AttachmentLowLevelDatabaseOps> {
    private final PRDataProviderForModules dataProvider;
    private final Supplier<PRThreadFacade> threadSupplier;
    
    @Inject
    public AttachmentLowLevelDatabaseOpsProvider(PRDataProviderForModules dataProvider) {
      this(dataProvider, () -> new PRThreadFacadeImpl(ThreadContainer.get()));
    }
    
    AttachmentLowLevelDatabaseOpsProvider(PRDataProviderForModules dataProvider,
                                          Supplier<PRThreadFacade> threadSupplier) {
      this.dataProvider = Objects.requireNonNull(dataProvider);
      this.threadSupplier = Objects.requireNonNull(threadSupplier);
    }
    
    @Override
    public AttachmentLowLevelDatabaseOps get() {
      return new AttachmentLowLevelDatabaseOps(dataProvider,
                                               threadSupplier.get());
    }
  }
}
