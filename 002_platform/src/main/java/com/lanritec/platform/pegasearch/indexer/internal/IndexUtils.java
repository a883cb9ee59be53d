/*
 * Static helpers shared by the indexers, covering alert throttling, document ids, tenant lookups,
 * temp-file cleanup, status pages, class filtering, replica counts and index modes. Most methods
 * are stateless and read only their arguments and the platform objects passed in. The one shared
 * state is the static set of alert hours, which logAlert reads and updates through
 * isAlertNotLoggedForThisHour. Several helpers cast platform interfaces to their internal types,
 * so they assume those implementations are the ones passed in.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.priv.context.PegaRequestor;
import com.lanritec.pegarules.priv.factory.StringBuilderFactory;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.priv.search.nextgen.RequestStatus;
import com.lanritec.pegarules.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRRequestor;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IndexUtils
{
  private static final String   VERSION  = ModuleVersion.register("$Id: IndexUtils.java 139441 2015-06-10 05:38:45Z asmith $");

  private static final LogHelper oLog      = new LogHelper("PegaSearch.Indexer.IndexUtils");
  
  /**
   * Hours (counted since the epoch) in which the quorum alert has already been raised. It is static, so it
   * is shared by every caller in the JVM.
   */
  private static final Set<Integer> alertLoggedHours = new HashSet<>();
  
  
  /**
   * Casts the requestor's node to PegaNode, so a node of any other type raises ClassCastException.
   */
  public static boolean isMultiTenantEnvironment(PRThread thread)
  {
    return ((PegaNode) thread.getRequestor().getNode()).isMultiTenantEnvironment();
  }
  
  
  /**
   * The alert-level check runs first and short-circuits, so while alerting is disabled no hour is
   * recorded. Once alerting is enabled, the first call in an hour still raises the alert.
   */
  public static void logAlert(String indexName){
    if(oLog.isAlertEnabled() && isAlertNotLoggedForThisHour()){
      StringBuilder warning = StringBuilderFactory.acquire();
      warning.append("Not enough active shards for index ").append(indexName).append(" to meet write consistency of quorum ");
      oLog.alert("PEGA0084",StringBuilderFactory.exchangeForString(warning), -1L, -1L, null);
    }
  }
  
  /*
   * Check if the alert has been logged within in this hour
   */  
  private static boolean isAlertNotLoggedForThisHour(){
    
    // Keyed by hours since the epoch, so the same hour on a later day is a new key. The set is
    // cleared once 24 hours have been recorded.
    Integer currentHour = (int) (Calendar.getInstance().getTimeInMillis() / 3600000L);
    
    if(alertLoggedHours.size() >= 24){
      alertLoggedHours.clear();
    }
    
    // Set.add returns false when the hour is already present, so one call both checks and records.
    // Example: an alert at 10:15 adds that hour's key, and one at 10:50 is suppressed.
    return alertLoggedHours.add(currentHour);
  }
  

  /**
   * Returns null when the key is null or empty. Example: key "K-1" with tenant "t1" gives "K-1:t1"
   * when isMT is true and "K-1" when it is false. A null tenant leaves the bare key even in a
   * multi-tenant setup.
   */
  public static String getDocId( String instanceKey, String tenantId, boolean isMT)
  {
    String docId = null;
    if(instanceKey != null && !instanceKey.isEmpty())
    {
      docId = instanceKey;
      if(isMT && tenantId != null){
        docId = docId + ":" + tenantId;
      }
    } 
    return docId;
  }

  /**
   * The global switch must be on. CUSTOM indexes then skip the per-type check, while rule, data
   * and work indexes also need their own type enabled.
   */
  static boolean isIndexingEnabled(IndexType indexType, FTSSettings ftssettings)
  {
    return ( ftssettings.isIndexingEnabled() && ( indexType == IndexType.CUSTOM || ftssettings.isIndexingEnabled(indexType) ) );
  }
  
  /**
   * Casts the requestor to PegaRequestor to read the tenant hash, so other requestor types raise
   * ClassCastException.
   */
  public static String getTenantIDHash(PRThread thread) 
  {
    return((PegaRequestor)thread.getRequestor()).getTenantIDHash();
  }
  
  /**
   * Pages that are not ClipboardPageAPI carry no readable tenant and yield null.
   */
  public static String getTenantId(ClipboardPage page)
  {
    return page instanceof ClipboardPageAPI ? ((ClipboardPageAPI)page).getTenantId() : null;
  }
  
  /**
   * remove all temporary poi-* files created in $TEMP/poifiles directory
   */
  static void removeTempPOIFiles()
  {
    /*
     * File.createTempFile() uses the system property "java.io.tmpdir" to get the path of the temporary-file directory. 
     */
    File file = new File(System.getProperty("java.io.tmpdir") + File.separator + "poifiles");
    // Only direct entries of the directory are deleted, and File.delete results are ignored, so
    // failures are silent. Non-empty subdirectories are left in place.
    if (file.isDirectory())
    {
      for(File f:file.listFiles())
        f.delete();
    }
  }
  
  /**
   * Refreshes the last-access time on both the requestor and its current thread, through casts to
   * the internal session interfaces.
   */
  static void updateLastAccess(PRRequestor requestor) {
		
		((IPRRequestor) requestor).updateLastAccess();
		IPRThread thread = (IPRThread) ((IPRRequestor) requestor).getThread();
		thread.updateLastAccess();
  }
  
  /**
   * Rethrow throwable which is a runtime or error. It throws IllegalStateException for anything else.
   */
  static void rethrow(Throwable t){
    // Unchecked throwables keep their own type. Checked ones are wrapped with the original as the
    // cause. The method always throws and never returns normally.
    if(t instanceof RuntimeException){
      throw (RuntimeException)t;
    }else if(t instanceof Error){
      throw (Error)t;
    }else{
      throw new IllegalStateException("Not an unchecked expection", t);
    }
  }
  
  /**
   * Starts from a completed status with an empty message. FAILED and CANCELLED states replace
   * both, and a message over 255 characters keeps its first 254; a 300-character message becomes
   * 254. The same page passed in is returned, not a copy.
   */
  static ClipboardPage populateStatusPage(BatchStatus batchStatus, ClipboardPage statusPage, PRThread thread){
    
    String status = "Resolved-Completed";
    String message = "";

    if(batchStatus.getState() == RequestStatus.State.FAILED){
      status = "Resolved-Error";
      message = batchStatus.getMessages().toString();
      message = message.length()  > 255 ? message.substring(0, 254) : message;
    }else if(batchStatus.getState() == RequestStatus.State.CANCELLED){
      status = "Resolved-Cancelled";
      message = batchStatus.getMessages().toString();
      message = message.length()  > 255 ? message.substring(0, 254) : message;
    }

    statusPage.putString("pyStatusWork", status);
    statusPage.putString("pyErrorMessage", message);
    
    return statusPage;
  }
  
  
  /**
   * Example: INCLUDE with ["A"] keeps "A" and skips "B", while EXCLUDE with ["A"] does the
   * reverse. ALL and any other mode keep every class.
   */
  static boolean processClass(IndexMode mode, List<String> classes, String className){

    boolean processClass = true;

    switch(mode){
      case INCLUDE :
        if(!classes.contains(className)){
          processClass = false;
        }
        break;
      case EXCLUDE :
        if(classes.contains(className)){
          processClass = false;
        }
        break;
      default:
        break;
    }

    return processClass;
  }
  
  /**
   * Compares case-insensitively, so "Work" and "RULE" both count as built-in. A null name raises
   * NullPointerException from toLowerCase.
   */
  public static boolean isOOTBIndex(String indexName){
    
    switch(indexName.toLowerCase()){
      case "rule":
      case "data":
      case "work":
          return true;
    }
    
    return false;
  }

  
  /**
   * Client-server on cloud uses a fixed 2. Otherwise it is the smaller of the configured maximum
   * and the node count minus one. Example: max 3 with 2 nodes gives 1.
   */
  public static int getReplicaCount(FTSSettings ftsSettings, IndexAdmin indexAdmin, SearchClusterAdmin searchClusterAdmin){
    
    int replicas = 0;
    
    if (ftsSettings.isClientServerMode()){
      
      if (ftsSettings.isOnCloud()){
        replicas = 2;
      } else {
        replicas = Math.min(ftsSettings.getMaxReplicaCount(),
            indexAdmin.getNumOfNodesInCluster() - 1);
      }
      
    } else {
      replicas = Math.min(ftsSettings.getMaxReplicaCount(),
          searchClusterAdmin.getIndexNodes().size() - 1);
    }

    // With no nodes, nodes minus one is -1, so this clamps the result to 0.
    replicas = (replicas >= 0) ? replicas : 0;

    return replicas;
  }


  /**
   * Does nothing when there are no conflicting properties. Otherwise it warns, loads the class's
   * custom search properties instance, appends the properties and marks the mapping for
   * re-creation. When no instance is found, only the warning is logged.
   */
  public static void updateDataInstanceWithParseExeptionproperties( 
      IndexResponse indexResponse,
      PRThread thread,
      String indexName,
      String indexClassName,
      FTSSettings ftsSettings,
      FTSDataModelCacheImpl dataCache) {
    
    Set<String> parseExceptionProperties = indexResponse.getParseExceptionProperties();

    if (parseExceptionProperties.isEmpty()) {
      return;
    }
    
    oLog.warnForced(
        "Excluding %s properties from indexing into elasticsearch index %s since these properties have conflicts. Please resolve the conflicts and re-create the index %s.",
        new Object[] { parseExceptionProperties, indexName, indexName });

    ClipboardPage modelPage = IndexAdminUtils.getCustomSearchPropertiesInstanceForClass(
        indexClassName, thread, dataCache, null, true, ftsSettings);
 
    if (modelPage != null) {
        ClipboardProperty valueList = modelPage
          .getProperty(".parseExceptionProperties");

      // Appends every conflicting property to the page's list before the list is checked, so the
      // status update below sees them.
      for (String property : parseExceptionProperties) {
        valueList.add(property);
      }
        
      if (valueList != null && !valueList.isEmpty()) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Marking CSP status of class '%s' as '%s'", new Object[] {indexClassName, SearchIndexStatus.IndexHealth.INDEX_RECREATE.asString() });
        }
        modelPage.putString("pzIndexMappingStatus", SearchIndexStatus.IndexHealth.INDEX_RECREATE.asString());
      }
         
      modelPage.putString("pySaveFromUI", "true");
      
      try
      {
        // A failed save is rethrown as RuntimeException with the platform exception as the cause.
        thread.getDatabase().save(modelPage, false, false, true);
      } catch (PRRuntimeException e)
      {
        throw new RuntimeException("Error in saving Data-CustomProperties-Search instances, index is not created.", e);
      } 
    }
  }
  

  /**
   * @param aPage page holding the index mode property
   * @return the index mode read from the page
   */
  public static IndexMode getIndexModePropFromPage( ClipboardPage aPage )
  {
    // Only the exact uppercase values "ALL", "INCLUDE" and "EXCLUDE" map to a mode; any other text
    // raises IllegalArgumentException. A missing value that reads as null makes the string switch
    // throw NullPointerException.
    IndexMode mode;
    switch ( aPage.getString( "pyIndexMode" ) )
    {
      case "ALL":
        mode = IndexMode.ALL;
        break;
      case "INCLUDE":
        mode = IndexMode.INCLUDE;
        break;
      case "EXCLUDE":
        mode = IndexMode.EXCLUDE;
        break;
      default:
        throw new IllegalArgumentException( "Unknown index mode encountered during reindex messaging" );
    }
    return mode;
  }

}
