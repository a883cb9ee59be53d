/*
 * Indexes changed instances into search indices incrementally, along two paths. The batch path
 * takes a set of IndexEntry records and splits them into delete and update lists. It queues the
 * deletes against the target index and any related indices, then reads each updated instance from
 * the database and queues it into the same bulk indexer, which is flushed once. The single-page
 * path validates one clipboard page, fills an IndexDocumentBuilder with tenant and class
 * properties, and builds an ordered list of IndexContent; that list is either returned to a bulk
 * caller or sent at once. A one-permit semaphore lets only one asynchronous batch run at a time,
 * and waitTillCompletion blocks on it; thread and requestor settings changed during indexing are
 * restored in finally blocks.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.Sets;
import com.lanritec.pegarules.data.external.dictionary.EngineClassDefinition;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.FTSException;
import com.lanritec.pegarules.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.pegarules.pub.PRInterruptedException;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRRequestor;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.BadClassDefinitionException;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

/**
 * All collaborators come in through the constructor, and no method shown here reassigns them
 * afterwards.
 */
class IncrementalIndexer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * General logger for per-instance outcomes (trace), skip and failure reasons (debug) and
   * per-entry warnings.
   */
  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer");
  /**
   * Used only for debug "CallStack" messages at the start of the updateIndex overloads and
   * deleteFromIndex.
   */
  private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.Indexer.CallStack");

  /**
   * Format with two %s slots: the instance key first, then the index name; shared by the warnings
   * and the PRRuntimeException message.
   */
  private static final String FAILED_TO_INDEX_INSTANCE_WITH_KEY_S = "Failed to index instance: pzInsKey = '%s' to index '%s'";

  /**
   * Holds one permit. An asynchronous batch holds it for its whole run, and waitTillCompletion
   * takes and returns it at once, so waiters block until any running asynchronous batch has
   * finished. Synchronous batches never touch it.
   */
  private Semaphore incrementalAvailable = null;

  /*
   * Search API's - Bulk Indexing methods and classes
   */
  private BulkIndexProvider bulkIndexProvider;

  /*
   * Direct indexing (==incremental) bulk indexer
   */
  private IndexExecutor indexer;

  /**
   * Used only by getIndexContentList, to refuse content for an index that does not exist.
   */
  private IndexAdmin indexAdmin;

  /**
   * Checked first on the single-page path, before any skip test on the page.
   */
  private IndexStateValidator indexStateValidator;

  /**
   * Reads instances and class definitions and switches or resets the tenant context of the thread.
   */
  private IndexExecutorDBHelper dbHelper;

  /**
   * Its dummySearch result decides whether dedicated-index deletes also go to the other indices in
   * deleteFromIndex.
   */
  private PegaSearcher pegaSearcher;

  private FTSSettings ftsSettings;

  /**
   * Supplies the set of classes with a dedicated index and their model pages (pyIndexName). It is
   * also handed to the parse-exception recording for dedicated indices.
   */
  private FTSDataModelCacheImpl dataCache;


  /**
   * Stores the collaborators and creates the single-permit semaphore; nothing else is set up here.
   */
  IncrementalIndexer(BulkIndexProvider bulkIndexProvider, IndexExecutor indexer, IndexAdmin indexAdmin, IndexStateValidator indexStateValidator,
                     IndexExecutorDBHelper dbHelper, PegaSearcher pegaSearcher, FTSSettings ftsSettings, FTSDataModelCacheImpl dataCache)
  {
    this.bulkIndexProvider = bulkIndexProvider;
    this.indexAdmin = indexAdmin;
    this.indexStateValidator = indexStateValidator;
    this.dbHelper = dbHelper;
    this.indexer = indexer;
    this.pegaSearcher = pegaSearcher;
    this.ftsSettings = ftsSettings;
    this.dataCache = dataCache;

    // this semaphore is to have a lock on incremental threads.
    incrementalAvailable = new Semaphore(1);
  }

  /**
   * Batch entry point. When isSyncOperation is false the permit is taken, so asynchronous batches
   * run one after another; synchronous batches skip the semaphore and may overlap a running
   * asynchronous one. Declarative processing is turned off around the work and restored in
   * finally, and temporary POI files are removed on every exit.
   */
  void updateIndex(Set<IndexEntry> entries, boolean isSyncOperation, IndexDetailsHelper indexDetails)
  {
    if (oLogCallStack.isDebugEnabled())
    {
      oLogCallStack.debug("CallStack: IncrementalIndexer.updateIndex(entries, isSyncOperation = %b, indexDetails) called", isSyncOperation);
    }

    PRThread thread = getPRThread();

    if (thread != null)
    {
      disableClipboardDeclarativeProcessing(thread);
    }
    // Release only a permit that was really taken. A release after a synchronous call, or after an
    // interrupted acquire, would add a second permit and let two asynchronous batches overlap.
    boolean acquired = false;
    try
    {
      if (!isSyncOperation)
      {
        incrementalAvailable.acquire();
        acquired = true;
      }

      processUpdateIndexImpl(entries, thread, indexDetails);
    }
    catch (InterruptedException ie)
    {
      // Catching InterruptedException clears the interrupt flag, so it is set again before
      // rethrowing as an unchecked PRInterruptedException.
      Thread.currentThread().interrupt();
      throw new PRInterruptedException(ie);
    }
    finally
    {
      if (thread != null)
      {
        restoreClipboardDeclarativeProcessing(thread);
      }
      if (acquired)
      {
        incrementalAvailable.release();
      }
      // Delete temporary POI files
      IndexUtils.removeTempPOIFiles();
    }

  }

  /**
   * Builds one bulk request for the whole batch. Deletes are queued for every index returned by
   * deleteFromIndex, then adds for the updated entries, then processBulkRequest sends everything.
   * Every kept entry is also in the delete list, so an updated entry's delete is queued ahead of
   * its re-add under the same doc ID.
   */
  private void processUpdateIndexImpl(Set<IndexEntry> entries, PRThread thread, IndexDetailsHelper indexDetails)
  {
    try
    {
      List<IndexEntry> updateEntries = new ArrayList<>();
      List<IndexEntry> deleteEntries = new ArrayList<>();
      processUpdateIndex(entries, updateEntries, deleteEntries, thread, indexDetails);
      BulkIndexer bulkIndexer = bulkIndexProvider.createInstance(200, false);

      for(String indexName : deleteFromIndex(indexDetails))
      {
        deleteDocuments(deleteEntries, indexName, bulkIndexer, thread);
      }
      addDocuments(updateEntries, thread, indexDetails, bulkIndexer);

      if (oLog.isTraceEnabled())
      {
        oLog.trace("Indexing incremental changes of %d entries", entries.size());
      }
      // Nothing reaches the search engine before this call; failures in the loops above leave the
      // queued requests unsent.
      bulkIndexer.processBulkRequest();
    }
    catch (FTSMasterNotAvailableException e)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Incremental indexing request failed. Possible cause: Master node is not reachable.", e);
      }
      // The new exception carries only the message; the original is kept only in the debug log.
      throw new FTSMasterNotAvailableException("Incremental indexing request failed. Possible cause: Master node is not reachable.");
    }
    catch (Exception ee)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Indexing request failed. Please contact your system administrator.", ee);
      }
      // Any other failure, including the PRRuntimeException thrown for one bad entry, ends the
      // whole batch as an FTSException.
      throw new FTSException("Indexing request failed. Please contact your system administrator.", ee);
    }
  }

  /**
   * Returns the names of all indices that deletes must go to. The helper's own index is always
   * included. For a dedicated index whose dummySearch returns false, it adds the indexer type in
   * lower case and the pyIndexName of each ancestor of the base class that has a dedicated index.
   * For example, if the ancestors are A and B and the cache lists B and C as dedicated, only B is
   * looked up. The HashSet collapses duplicates when an ancestor shares an index name.
   */
  Set<String> deleteFromIndex(IndexDetailsHelper indexDetailsHelper){
    if (oLogCallStack.isDebugEnabled())
    {
      oLogCallStack.debug("CallStack: IncrementalIndexer.deleteFromIndex(indexDetailsHelper = %s) called", indexDetailsHelper.getIndexName());
    }

    Set<String> indices = new HashSet<>();

    String indexName = indexDetailsHelper.getIndexName();
    indices.add(indexName);

    // if it is a dedicated  index also add delete request to the fail safe index
    if(indexDetailsHelper.isDedicatedIndex() && !pegaSearcher.dummySearch(indexName))
    {
      indices.add(indexDetailsHelper.getIndexerType().asLowerString());

      // Also add the dedicated indices of the ancestor classes of the base class
      EngineClassDefinition.I classDef = dbHelper.getClass(indexDetailsHelper.getBaseClassName());
      // With no class definition for the base class, only the first two names are returned.
      if(classDef != null){
        // The intersection keeps only ancestors that have a dedicated index. Ancestors whose cache
        // entry or model page is null, or whose pyIndexName is blank, add nothing.
        Sets.intersection(dataCache.getClassesHavingDedicatedIndex().stream().collect(Collectors.toSet()),classDef.getAllAncestorClassesListWithoutDuplicates().stream().collect(Collectors.toSet()))
                .stream()
                .map(ancestorClassWithDedicatedIndex -> dataCache.get(ancestorClassWithDedicatedIndex, null, getPRThread(), true))
                .filter(cacheEntry -> null != cacheEntry && null != cacheEntry.getModelPage() && !StringUtils.isBlank(cacheEntry.getModelPage().getString("pyIndexName")))
                .map(cacheEntry -> cacheEntry.getModelPage().getString("pyIndexName"))
                .forEach(indices::add);
      }
    }
    return indices;
  }

  /**
   * Queues one index request per updated entry. For a dedicated index, a fresh metadata map is
   * registered with the bulk indexer under the index name, and the same map object is passed to
   * every document build, so mappings collected while building reach the bulk request. In a
   * multi-tenant environment the tenant context is reset in finally, even when an entry throws.
   */
  private void addDocuments(List<IndexEntry> entries, PRThread thread, IndexDetailsHelper indexDetails, BulkIndexer bulkIndexer)
  {
    boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
    String currentTenantIdOfInstanceType = null;
    try
    {
      Map<String, List<String>> indexMetadataMap = null;
      // Create the indexMetadataMap required for dedicated indexing
      if (indexDetails.isDedicatedIndex())
      {
        Map<String, Object> indexMappingsMap = new HashMap<>();
        indexMetadataMap = new HashMap<>();
        indexMappingsMap.put(indexDetails.getIndexName(), indexMetadataMap);
        bulkIndexer.setIndexToMappingsMetadata(indexMappingsMap);
      }

      // 0. Reuse one document builder for all entries
      Document docBuilder = indexDetails.getDocument();


      // Each call returns the tenant context it left active, and that value feeds the next call.
      // Class tenants T1, T1, T2 therefore switch context only at the first and third entries.
      for (IndexEntry entry : entries)
      {
        // 1. Process document entry
        currentTenantIdOfInstanceType = processDocumentIndexEntry(bulkIndexer, thread, isMT, currentTenantIdOfInstanceType,
                entry, indexDetails, docBuilder, indexMetadataMap);
      }
    }
    finally
    {
      if (isMT)
      {
        dbHelper.resetTenantContext(thread);
        currentTenantIdOfInstanceType = null;
      }
    }
  }

  /**
   * Reads, filters and queues one entry, and returns the tenant ID now active. The tenant switch
   * happens before the read, so the new tenant is returned even when the entry is then skipped or
   * logged as failed.
   */
  private String processDocumentIndexEntry(BulkIndexer bulkIndexer, PRThread thread, boolean isMT, String currentTenantIdOfInstanceType, IndexEntry entry, IndexDetailsHelper indexDetails, Document docBuilder, Map<String, List<String>> indexMetadataMap) {
    String currentTenantId = currentTenantIdOfInstanceType;
    try
    {
      // 2a. Adjust tenant context, if required
      if (isMT && entry.classTenantId != null && !entry.classTenantId.equals(currentTenantId))
      {
        dbHelper.setTenantContext(entry.classTenantId, thread);
        currentTenantId = entry.classTenantId;
      }

      // 2b. Read the instance from the database, if not found goto next instance
      ClipboardPage page = dbHelper.readInstance(entry.instanceKey, entry.instanceTenantId,
              new PegaIndexerImpl.InstanceType(entry.className, entry.classTenantId), isMT, thread, docBuilder);

      // An instance missing from the database is dropped without a log message.
      if (page == null)
      {
        return currentTenantId;
      }

      // The skip checks run after the read because skipInstance looks at the page contents.
      if (indexDetails.skipThisClass(entry.className, thread) || indexDetails.skipInstance(page, thread))
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Skipped instance (QP): pzInsKey = '%s', pxObjClass = '%s', instance tenant ID = '%s'; index = '%s'. Additional TRACE loggers reveal skip reason.",
                  entry.instanceKey, entry.className, entry.instanceTenantId, indexDetails.getIndexName());
        }
        return currentTenantId;
      }

      // 2d. Add index action
      String docId = IndexUtils.getDocId(entry.instanceKey, entry.instanceTenantId, IndexUtils.isMultiTenantEnvironment(thread));
      // For a dedicated index, the map registered in addDocuments collects this document's
      // mappings; otherwise null is passed.
      JSONObject jsonObject = docBuilder.getDocument(page, thread, false, indexMetadataMap);
      IndexContent content = new IndexContent(jsonObject, indexDetails.getIndexName(), docId);
      // For dedicated index, retry on mapper parsing exceptions so they are handled gracefully.
      if (indexDetails.isDedicatedIndex())
      {
        content.setRetryOnMapperParsingException(true);
      }
      // 3. Add to bulk queue
      IndexResponse response = bulkIndexer.addToBulkRequest(content);

      // Dedicated Index
      if (indexDetails.isDedicatedIndex())
      {
        // Runs for each entry, using that entry's response, so parse failures are recorded against
        // the base class as they happen.
        IndexUtils.updateDataInstanceWithParseExeptionproperties(
                response,
                getPRThread(),
                content.getIndexName(),
                indexDetails.getBaseClassName(),
                ftsSettings,
                dataCache);
      }

      if (oLog.isTraceEnabled())
      {
        oLog.trace("Indexed instance (QP): pzInsKey = '%s', pxObjClass = '%s', instance tenant ID = '%s'; index = '%s'. Additional TRACE loggers reveal skip reason.",
                entry.instanceKey, entry.className, entry.instanceTenantId, indexDetails.getIndexName());
      }
    }
    catch (BadClassDefinitionException bcde)
    {
      // We should not fail the entire re-index job if there is an invalid class
      // defId in the system
      oLog.warnForced("Failed to index instance: pzInsKey = '%s' to index '%s' due to bad class definition exception '%s'", entry.instanceKey, indexDetails.getIndexName(), bcde.getMessage());
    }
    catch (DatabaseException de)
    {
      // Database and I/O failures are logged with their stack trace and only this entry is
      // skipped; the batch goes on.
      oLog.warnForced(de, FAILED_TO_INDEX_INSTANCE_WITH_KEY_S, entry.instanceKey, indexDetails.getIndexName());
    }
    catch (IOException ie)
    {
      oLog.warnForced(ie, FAILED_TO_INDEX_INSTANCE_WITH_KEY_S, entry.instanceKey, indexDetails.getIndexName());
    }
    catch (Exception e)
    {
      // Any other exception aborts the batch, and processUpdateIndexImpl turns it into an
      // FTSException.
      throw new PRRuntimeException(String.format(FAILED_TO_INDEX_INSTANCE_WITH_KEY_S, entry.instanceKey, indexDetails.getIndexName()), e);
    }
    return currentTenantId;
  }

  /**
   * Queues a delete of the doc ID for every entry in the list against one index, including entries
   * that are only being updated. The trace message is limited to entries that are truly deleted.
   */
  private void deleteDocuments(List<IndexEntry> entries, String indexName, BulkIndexer bulkIndexer, PRThread thread)
  {
    for (IndexEntry entry : entries)
    {
      String docId = IndexUtils.getDocId(entry.instanceKey, entry.instanceTenantId, IndexUtils.isMultiTenantEnvironment(thread));
      // A content with no document body, in the same form getIndexContentList uses for its
      // deletes.
      IndexContent indexContentDel = new IndexContent(null, indexName, docId, true, false);
      bulkIndexer.addToBulkRequest(indexContentDel);
      if (oLog.isTraceEnabled() && entry.delete)// If the instance is a part of delete (and not just update) list, print the message
      {
        oLog.trace("Deleted instance: pzInsKey = '%s', pxObjClass = '%s', instance tenant ID = '%s'; index = '%s'. Additional TRACE loggers reveal skip reason.",
                entry.instanceKey, entry.className, entry.instanceTenantId, indexName);
      }
    }
  }

  /**
   * Split dirty instances into delete and update lists.
   */
  private void processUpdateIndex(Set<IndexEntry> entries, List<IndexEntry> updateEntries, List<IndexEntry> deleteEntries,
                                  PRThread thread, IndexDetailsHelper indexDetails)
  {
    // Computed once for the whole set and used for every shared-entry decision below.
    boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
    for (IndexEntry entry : entries)
    {
      // Entries with a blank key go into neither list.
      if (StringUtils.isBlank(entry.instanceKey))
      {
        continue;
      }

      // 1a. Add currently processed instance to delete request
      deleteEntries.add(entry);

      // 1b. Add currently processed instance to update request
      if (!entry.delete)
      {
        // So an update is a delete followed by an add, and a deletion is a delete only.
        updateEntries.add(entry);
      }

      // 2. If shared instance and applicable gets added for deletion and update
      if (shouldSharedInstanceBeUpdated(isMT, entry, indexDetails))
      {
        // The shared copy keeps the key, class and delete flag and uses "shared" for both tenant
        // fields. It goes into both lists whatever its delete flag, so a deleted tenant instance
        // causes the shared instance to be removed and, if it still exists in the database,
        // indexed again.
        IndexEntry sharedEntry = new IndexEntry(entry.instanceKey, "shared",
                entry.className, "shared", entry.delete);
        deleteEntries.add(sharedEntry);
        updateEntries.add(sharedEntry);
      }
    }
  }

  /**
   * Builds content for a bulk caller without sending it. The bulk-update flag makes updateIndex
   * return the list rather than send it, and updateOnly is the opposite of aIsDelete. It returns
   * null when the page is null or the instance is skipped, and the caller's metadata map collects
   * mappings under the index name.
   */
  List<IndexContent> getIndexContent(ClipboardPage aPageToIndex, boolean aIsDelete,
                                     boolean stopped, IndexDetailsHelper indexDetails, boolean aIsUpdate,
                                     Map<String, Object> indexMetaDataMap)
  {
    IndexDocumentBuilder builder = new IndexDocumentBuilder(indexDetails.getDocument(), aPageToIndex);
    builder.setUpdateOnly(!aIsDelete);
    builder.setDelete(aIsDelete);
    builder.setUpdate(aIsUpdate);
    builder.setBulkUpdateRequest(true);
    builder.setQueryLocalNode(true);
    return processUpdateIndex(builder, stopped, indexDetails, indexMetaDataMap);
  }

  /**
   * Shorthand for the immediate path with isDelete false.
   */
  void updateIndex(ClipboardPage aPageToIndex, boolean stopped, IndexDetailsHelper indexDetails)
  {
    if (oLogCallStack.isDebugEnabled())
    {
      oLogCallStack.debug("CallStack: IncrementalIndexer.updateIndex(ClipboardPage, stopped = %b, indexDetailsHelper) called", stopped);
    }

    updateIndex(aPageToIndex, stopped, false, indexDetails);
  }

  /**
   * Indexes one page immediately. Bulk-update is off, so the built content is sent through
   * processIndexContent and the result is dropped. A dedicated index gets a fresh metadata map;
   * otherwise no mappings are collected.
   */
  void updateIndex(ClipboardPage aPageToIndex,
                   boolean stopped, boolean isDelete, IndexDetailsHelper indexDetails)
  {
    if (oLogCallStack.isDebugEnabled())
    {
      oLogCallStack.debug("CallStack: IncrementalIndexer.updateIndex(ClipboardPage, stopped = %b, isDelete = %b indexDetailsHelper) called", stopped, isDelete);
    }

    IndexDocumentBuilder builder = new IndexDocumentBuilder(indexDetails.getDocument(), aPageToIndex);
    builder.setUpdateOnly(true);
    builder.setDelete(isDelete);
    builder.setBulkUpdateRequest(false);
    builder.setQueryLocalNode(true);
    Map<String, Object> indexMetaDataMap = null;

    if (indexDetails.isDedicatedIndex())
    {
      indexMetaDataMap = new HashMap<>();
    }

    processUpdateIndex(builder, stopped, indexDetails, indexMetaDataMap);
  }

  /**
   * Shared by both single-page paths. It validates, fills the builder and builds the content, and
   * returns null for a missing page or a skipped instance.
   */
  private List<IndexContent> processUpdateIndex(IndexDocumentBuilder builder,
                                                boolean stopped, IndexDetailsHelper indexDetails, Map<String, Object> indexMetaDataMap)
  {
    PRThread thread = getPRThread();
    // Must come before validation, which reads pxObjClass from the page.
    if (null == builder.getPageToIndex())
    {
      return null;
    }

    if (validateUpdateIndexRequest(thread, builder, stopped, indexDetails))
    {
      if (oLog.isTraceEnabled())
      {
        oLog.trace("Will now index instance (direct) pyID = '%s', pxInsName = '%s', pzInsKey = '%s' (pxObjClass = '%s'); index = '%s', index details helper: '%s'",
                builder.getPageToIndex().getStringIfPresent("pyID"),
                builder.getPageToIndex().getStringIfPresent("pxInsName"),
                builder.getPageToIndex().getStringIfPresent("pzInsKey"),
                builder.getPageToIndex().getStringIfPresent("pxObjClass"), indexDetails.getIndexName(), indexDetails.getClass().getSimpleName());
      }

      builder = populateBuilder(thread, builder, indexDetails);
      return updateIndex(builder, indexDetails, indexMetaDataMap);
    }
    else
    {
      return null;
    }
  }

  /**
   * The cluster-state check runs before the skip tests. It returns false only when the class or
   * the instance is to be skipped.
   */
  private boolean validateUpdateIndexRequest(PRThread thread, IndexDocumentBuilder builder,
                                             boolean stopped, IndexDetailsHelper indexDetails)
  {
    indexStateValidator.validateClusterState(builder.isQueryLocalNode(), stopped, indexDetails);

    String sInsClass = builder.getPageToIndex().getString("pxObjClass");
    if (indexDetails.skipThisClass(sInsClass, thread) || indexDetails.skipInstance(builder.getPageToIndex(), thread))
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Skipped instance (direct): pyID = '%s', pxInsName = '%s', pzInsKey = '%s' (pxObjClass = '%s'); index = '%s', index details helper: '%s'. TRACE logs reveal skip reason.",
                builder.getPageToIndex().getStringIfPresent("pyID"),
                builder.getPageToIndex().getStringIfPresent("pxInsName"),
                builder.getPageToIndex().getStringIfPresent("pzInsKey"),
                builder.getPageToIndex().getStringIfPresent("pxObjClass"), indexDetails.getIndexName(), indexDetails.getClass().getSimpleName());
      }
      return false;
    }

    return true;
  }

  /**
   * Only forwards to createIndexDocumentBuilder; the returned builder is the one passed in.
   */
  private IndexDocumentBuilder populateBuilder(PRThread thread, IndexDocumentBuilder builder, IndexDetailsHelper indexDetails)
  {
    builder = createIndexDocumentBuilder(thread, builder, indexDetails);
    return builder;
  }

  /**
   * Sets the tenant (a hash in multi-tenant mode, otherwise null) and the index name on the
   * builder, then adds the extra properties. In multi-tenant mode it asks the helper whether the
   * shared copy should follow, using an IndexEntry with the tenant hash in both tenant fields. Any
   * failure is wrapped as FTSException.
   */
  private IndexDocumentBuilder createIndexDocumentBuilder(PRThread thread, IndexDocumentBuilder builder, IndexDetailsHelper indexDetails)
  {
    boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
    String sTenantId = null;
    if (isMT)
    {
      sTenantId = getTenantIDHash(thread);
    }
    builder.setMT(isMT);
    builder.setTenantId(sTenantId);
    builder.setIndexName(indexDetails.getIndexName());

    try
    {
      populateAdditionalProperties(builder.getPageToIndex(), thread, builder, indexDetails.getIndexName());
      if (isMT)
      {
        builder.setShouldUpdateSharedEntry(indexDetails.shouldUpdateSharedEntry(new IndexEntry(builder.getDocBuilder().
                getPropertyValueFromDocument(builder.getPageToIndex(), "pzInsKey"), sTenantId,
                builder.getPageToIndex().getString("pxObjClass"), sTenantId, false)));
      }
    }
    catch (Exception e)
    {
      oLog.debug("Indexing request failed. Please contact your system administrator.", e);
      throw new FTSException("Indexing request failed. Please contact your system administrator.", e);
    }

    return builder;
  }

  /**
   * Switches to the builder's tenant when one is set; updateIndex resets it in its finally block.
   * A class with no definition raises BadClassDefinitionException. Externally mapped classes get
   * their extra properties from dbHelper; other classes get pzIsExternalMapped and a tenant value.
   * Work classes that have a class group also get pyClassGroup.
   */
  private void populateAdditionalProperties(ClipboardPage aPageToIndex, PRThread thread, IndexDocumentBuilder builder, String indexName)
      throws DatabaseException
  {
    if (builder.isMT() && builder.getTenantId() != null)
    {
      dbHelper.setTenantContext(builder.getTenantId(), thread);
    }

    String sInsClass = aPageToIndex.getString("pxObjClass");
    EngineClassDefinition.I classDef = dbHelper.getClass(sInsClass);

    if (classDef == null)
    {
      throw new BadClassDefinitionException(sInsClass, "Invalid class specified.");
    }

    ClassDefinition classGroupDef = classDef.getClassGroup();
    String classGroup = null;
    if (classGroupDef != null)
    {
      classGroup = classGroupDef.getName();
    }

    boolean isExternal = classDef.isMappedToExternalTable();
    Document docBuilder = builder.getDocBuilder();
    if (isExternal)
    {
      dbHelper.setAdditionalPropertiesForExtInstances(aPageToIndex, sInsClass, builder.getTenantId(), thread, builder.isMT(), docBuilder);
    }
    else
    {
      // Only non-external classes reach this branch, so the stored value is always "false".
      docBuilder.putAdditionalProperties("pzIsExternalMapped", String.valueOf(isExternal));
      dbHelper.populateTenantValueOnClipboardPage(builder.isMT(), builder.getTenantId(), sInsClass, thread, aPageToIndex, docBuilder);
    }

    if (classDef.isWork() && classGroup != null)
    {
      docBuilder.putAdditionalProperties("pyClassGroup", classGroup);
    }
  }

  /**
   * Builds the content list with clipboard side effects turned off, and the DB byte governor
   * ignored for the requestor. A bulk request gets the list back; otherwise the list is sent here
   * and null is returned. processingStatus is 0 when the builder queries the local node and 30
   * otherwise; it is passed into both thrown exceptions.
   */
  private List<IndexContent> updateIndex(IndexDocumentBuilder indexBuilder,
                                         IndexDetailsHelper indexDetails, Map<String, Object> indexMetaDataMap)
  {
    PRThread thread = getPRThread();
    // Starting at true means a missing requestor leaves the governor flag untouched, both here and
    // in finally.
    boolean prevIgnoreDBByteGovernor = true;
    int processingStatus = (indexBuilder.isQueryLocalNode() ? 0 : 30);

    PRRequestor requestor = thread.getRequestor();
    if (requestor != null)
    {
      prevIgnoreDBByteGovernor = isIgnoreDBByteGovernor(requestor);
    }
    try
    {

      if (thread != null)
      {
        disableClipboardDeclarativeProcessing(thread);
        disableAutomaticBackwardChaining(thread);
      }

      // The flag is set only when it was off, and finally puts back the value read at the start.
      if (!prevIgnoreDBByteGovernor)
      {
        setIgnoreDBByteGovernor(requestor, true);
      }

      List<IndexContent> contentList = getIndexContentList(indexBuilder, indexDetails.getIndexName(), indexMetaDataMap);

      if (indexBuilder.isBulkUpdateRequest())
      {
        return contentList;
      }
      else
      {
        processIndexContent(contentList, indexer, indexDetails, indexMetaDataMap);
        return null;
      }
    }
    catch (FTSMasterNotAvailableException cbe)
    {
      oLog.debug("Incremental indexing request failed. Possible cause: Master node is not reachable.", cbe);
      throw new FTSMasterNotAvailableException(processingStatus, "Incremental indexing request failed. Possible cause: Master node is not reachable.");
    }
    catch (Exception ex)
    {
      oLog.debug("Indexing request failed. Please contact your system administrator.", ex);
      throw new FTSException(processingStatus, "Indexing request failed. Please contact your system administrator.");
    }
    finally
    {
      // Undoes the tenant switch made in populateAdditionalProperties.
      if (indexBuilder.isMT() && indexBuilder.getTenantId() != null)
      {
        dbHelper.resetTenantContext(thread);
      }

      if (thread != null)
      {
        restoreClipboardDeclarativeProcessing(thread);
      }

      if (requestor != null)
      {
        setIgnoreDBByteGovernor(requestor, prevIgnoreDBByteGovernor);
      }
    }
  }

  /**
   * Called alongside disableClipboardDeclarativeProcessing in updateIndex.
   */
  void disableAutomaticBackwardChaining(PRThread thread)
  {
    thread.getInfEngUtils().disableAutomaticBackwardChaining();
  }

  /**
   * Returns the requests in order: delete the doc (when not an update), index it (when not a
   * delete), then for a shared copy, delete the shared doc and index it if the shared instance
   * exists. With tenant hash H in multi-tenant mode and all flags allowing it, the order is delete
   * K/H, index K/H, delete K/shared, index K/shared. An explicit index name takes priority over
   * the builder's, and a missing index raises FTSException.
   */
  private List<IndexContent> getIndexContentList(IndexDocumentBuilder indexBuilder, String aIndexName, Map<String, Object> indexMetaDataMap) throws DatabaseException, IOException
  {
    ClipboardPage aPageToIndex = indexBuilder.getPageToIndex();
    List<IndexContent> contentHolderList = new ArrayList<>();
    // A null page gives an empty list, not null.
    if (null == indexBuilder || aPageToIndex == null)
    {
      return contentHolderList;
    }
    PRThread thread = getPRThread();

    String indexName = (aIndexName != null) ? aIndexName : indexBuilder.getIndexName();

    String sInsClass = aPageToIndex.getString("pxObjClass");
    String sInsKey = indexBuilder.getDocBuilder().getPropertyValueFromDocument(aPageToIndex, "pzInsKey");

    if (!(indexAdmin.indexExists(indexName)))
    {
      throw new FTSException(indexName + " Index does not Exist on the Master Node ");
    }

    // Instance
    String docId = IndexUtils.getDocId(sInsKey, indexBuilder.getTenantId(), indexBuilder.isMT());
    if (!indexBuilder.isUpdate())
    {
      IndexContent indexContentDel = new IndexContent(null, indexName, docId, true, false);
      contentHolderList.add(indexContentDel);
    }

    Document docBuilder = indexBuilder.getDocBuilder();
    Map<String, List<String>> indexMappings = null;
    // Mappings are kept per index name in the caller's map and created on first use. The same map
    // serves the instance and the shared document and is attached to both contents.
    if (indexMetaDataMap != null)
    {
      indexMappings = (Map<String, List<String>>) indexMetaDataMap.get(indexName);
      if (indexMappings == null)
      {
        indexMappings = new HashMap<>();
        indexMetaDataMap.put(indexName, indexMappings);
      }
    }

    if (!indexBuilder.isDelete())
    {
      JSONObject jsonObject = docBuilder.getDocument(aPageToIndex, thread, false, indexMappings);
      IndexContent indexContent = new IndexContent(jsonObject, indexName, docId);
      indexContent.setTypeToPropertyList(indexMappings);
      indexContent.setUpdate(indexBuilder.isUpdate());
      contentHolderList.add(indexContent);
    }

    // From here on docId holds the shared ID, so the trace below logs the shared ID whenever a
    // shared copy is handled.
    if (shouldSharedInstanceBeUpdated(indexBuilder.isMT(), indexBuilder.getTenantId(), indexBuilder.isShouldUpdateSharedEntry()))
    {
      docId = IndexUtils.getDocId(sInsKey, "shared", indexBuilder.isMT());
      IndexContent indexContentDelShared = new IndexContent(null, indexName, docId, true, false);
      contentHolderList.add(indexContentDelShared);

      ClipboardPage sharedInstancePage = dbHelper.readInstance(sInsKey, "shared", new PegaIndexerImpl.InstanceType(sInsClass, "shared"), indexBuilder.isMT(), thread, docBuilder);
      if (sharedInstancePage != null)
      {
        // The claiming tenant is recorded only for update-only builds, that is, not for the delete
        // case that getIndexContent builds.
        if (indexBuilder.isUpdateOnly())
        {
          docBuilder.putAdditionalProperties("tenantOverride_claims", indexBuilder.getTenantId());

          if (oLog.isTraceEnabled())
          {
            oLog.trace("Will index shared instance: pyID = '%s', pxInsName = '%s', pzInsKey = '%s' (pxObjClass = '%s'), tenantOverride_claims = '%s'",
                aPageToIndex.getStringIfPresent("pyID"),
                aPageToIndex.getStringIfPresent("pxInsName"),
                aPageToIndex.getStringIfPresent("pzInsKey"),
                aPageToIndex.getStringIfPresent("pxObjClass"), indexBuilder.getTenantId());
          }
        }

        JSONObject jsonObject = docBuilder.getDocument(sharedInstancePage, thread, false, indexMappings);
        IndexContent indexContent = new IndexContent(jsonObject, indexName, docId);
        indexContent.setTypeToPropertyList(indexMappings);
        contentHolderList.add(indexContent);
      }
    }

    if (oLog.isTraceEnabled())
    {
      oLog.trace("Indexed instance (direct): pyID = '%s', pxInsName = '%s', pzInsKey = '%s' (pxObjClass = '%s'); doc ID = '%s' index = '%s'",
          aPageToIndex.getStringIfPresent("pyID"),
          aPageToIndex.getStringIfPresent("pxInsName"),
          aPageToIndex.getStringIfPresent("pzInsKey"),
          aPageToIndex.getStringIfPresent("pxObjClass"), docId,  indexName);
    }

    return contentHolderList;
  }

  /**
   * Sends the list as one bulk request sized to the list plus one. It registers the metadata map
   * first, so mapping changes go with the documents, and records parse exceptions for a dedicated
   * index from the combined response.
   */
  private void processIndexContent(List<IndexContent> contentList,
                                   IndexExecutor indexer, IndexDetailsHelper indexDetails, Map<String, Object> indexMetaDataMap)
  {
    BulkIndexer bulkIndexer = bulkIndexProvider.createInstance(contentList.size() + 1, false);

    if (indexMetaDataMap != null)
    {
      if (oLog.isTraceEnabled())
      {
        oLog.trace("Indexing metadata change to index '%s', %d changes", indexDetails.getIndexName(), indexMetaDataMap.size());
      }
      bulkIndexer.setIndexToMappingsMetadata(indexMetaDataMap);
    }

    for (IndexContent holderObj : contentList)
    {
      bulkIndexer.addToBulkRequest(holderObj);
    }

    IndexResponse indexResponse = bulkIndexer.processBulkRequest();

    // Dedicated Index
    if (indexDetails.isDedicatedIndex())
    {
      IndexUtils.updateDataInstanceWithParseExeptionproperties(
              indexResponse,
              getPRThread(),
              indexDetails.getIndexName(),
              indexDetails.getBaseClassName(),
              ftsSettings,
              dataCache);
    }

  }

  /**
   * Returning the permit at once means this only waits for an asynchronous batch already running;
   * a new batch may start as soon as it returns.
   */
  public void waitTillCompletion() throws InterruptedException
  {
    incrementalAvailable.acquire();
    incrementalAvailable.release();
  }

  /**
   * With the timeout on it waits up to 15 minutes and returns quietly if the permit never came, so
   * the caller cannot tell a finished batch from a timeout.
   */
  public void waitTillCompletion(boolean allowWaitTimeOut) throws InterruptedException
  {
    if (allowWaitTimeOut)
    {
      // Release only a permit that was actually acquired
      if (incrementalAvailable.tryAcquire(15, TimeUnit.MINUTES))
      {
        incrementalAvailable.release();
      }
    }
    else
    {
      waitTillCompletion();
    }
  }

  /**
   * True only in multi-tenant mode, for an instance that is not itself shared, and when the helper
   * agrees. The instance tenant ID must be non-null here because equals is called on it.
   */
  private boolean shouldSharedInstanceBeUpdated(boolean isMT, IndexEntry entry, IndexDetailsHelper indexDetails)
  {
    return isMT && !entry.instanceTenantId.equals("shared")
            && indexDetails.shouldUpdateSharedEntry(entry);
  }

  /**
   * Same rule as above, with the helper's decision already stored on the builder.
   */
  private boolean shouldSharedInstanceBeUpdated(boolean isMT, String instanceTenantId, boolean shouldUpdateSharedEntry)
  {
    return isMT && !instanceTenantId.equals("shared")
            && shouldUpdateSharedEntry;
  }

  /**
   * The PRThread bound to the current thread; callers check for null before turning settings off.
   */
  PRThread getPRThread()
  {
    return ThreadContainer.get();
  }

  /**
   * Must be paired with restoreClipboardDeclarativeProcessing, which both callers do in finally.
   */
  void disableClipboardDeclarativeProcessing(PRThread thread)
  {
    ((IPRThread) thread).disableClipboardDeclarativeProcessing();
  }

  void restoreClipboardDeclarativeProcessing(PRThread thread)
  {
    ((IPRThread) thread).restoreClipboardDeclarativeProcessing();
  }

  /**
   * In multi-tenant mode this hash becomes the builder's tenant ID and the tenant part of doc IDs.
   */
  String getTenantIDHash(PRThread thread)
  {
    return IndexUtils.getTenantIDHash(thread);
  }

  /**
   * Read before indexing so updateIndex can restore the requestor's original setting.
   */
  boolean isIgnoreDBByteGovernor(PRRequestor requestor)
  {
    return ((IPRRequestor) requestor).isIgnoreDBByteGovernor();
  }

  void setIgnoreDBByteGovernor(PRRequestor requestor, boolean aIgnoreDBByteGovernor)
  {
    ((IPRRequestor) requestor).setIgnoreDBByteGovernor(aIgnoreDBByteGovernor);
  }
}
