package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.priv.search.nextgen.IndexStatus;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.priv.search.nextgen.RequestStatus;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * IndexDelegator is the delegator class of indexers : either it delegates to Rule indexer, data indexer, work indexer
 * or custom indexer. Normally, it is upto the IndexDetails object to specify the delegate
 * 
 */
public class IndexDelegator implements IndexDelegatorInternal
{
  private static final String   VERSION  = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog      = new LogHelper(IndexDelegator.class);

  private IndexerInternal ruleIndexer;
  
  private IndexerInternal dataIndexer;
  
  private IndexerInternal workIndexer;

  private IndexerInternal customIndexer;
  
  private IndexProvider indexProvider;
  
  private IndexHelper indexHelper;
  
  /**
   * Stays false until initializeIndexerInstances has run, so the first getIndexer call fills the
   * four indexers if nobody initialized them earlier.
   */
  private boolean isInitialized = false;

  /**
   * Constructs an instance of IndexDelegator
   */
  @Inject
  IndexDelegator(IndexProvider indexProvider, IndexHelper indexHelper)
  {
    this.indexProvider = indexProvider;
    this.indexHelper = indexHelper;
  }

  /**
   * It initializes the instances of indexers of types rule, data, work and custom
   */
  public void initializeIndexerInstances()
  {
    // A repeat call replaces all four indexers with fresh lookups. The flag is set only after
    // every lookup returns, so a failing lookup leaves it false and the next getIndexer call tries
    // again.
    ruleIndexer = indexProvider.getIndexerInstance(IndexType.RULE);
    dataIndexer = indexProvider.getIndexerInstance(IndexType.DATA);
    workIndexer = indexProvider.getIndexerInstance(IndexType.WORK);
    customIndexer = indexProvider.getIndexerInstance(IndexType.CUSTOM);
    isInitialized = true;
  }

  /**
   * 
   * @param indexDetails
   *          - metadata information of an index.
   * @param async
   *          - asynchronous in nature or not
   */
  public void buildIndex(IndexDetails indexDetails, boolean async)
  {
    // Every operation in this class goes through getIndexer, so a null indexDetails throws
    // IllegalArgumentException before any indexer is reached.
    getIndexer(indexDetails).buildIndex(indexDetails, async);
  }

  @Override
  public void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes)
  {
    getIndexer(indexDetails).buildIndex(indexDetails, async, mode, classes);
  }
  
  public void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes, boolean fullTextIndexing)
  {
    getIndexer(indexDetails).buildIndex(indexDetails, async, mode, classes, fullTextIndexing);
  }

  /**
   * 
   * @param indexDetails
   *          - metadata information of an index.
   * @param paramPage
   *          - parameters passed to the indexer
   */
  public void _buildIndex(IndexDetails indexDetails, ParameterPage paramPage)
  {
    getIndexer(indexDetails)._buildIndex(paramPage);
  }

  /**
   * 
   * @param indexDetails
   *          - metadata information of an index.
   * @param paramPage
   *          - parameters passed to the indexer
   */
  public void _syncIndex(IndexDetails indexDetails, ParameterPage paramPage)
  {
    getIndexer(indexDetails)._syncIndex(paramPage);
  }

  /**
   * 
   * @param indexDetails
   *          - metadata information of an index.
   * @param async
   *          - asynchronous in nature or not
   */
  public void syncIndex(IndexDetails indexDetails, boolean async)
  {
    getIndexer(indexDetails).syncIndex(indexDetails, async);
  }

  /**
   * 
   * @param indexDetails
   *          - metadata information of an index.
   * @param isSync
   *          - whether the sync job is cancelled
   */
  public void cancel(IndexDetails indexDetails, boolean isSync)
  {
    getIndexer(indexDetails).cancel(indexDetails, isSync);
  }

  /**
   * 
   * @param indexDetails
   *          - metadata information of an index.
   * @throws InterruptedException 
   */
  public void waitTillCompletion(IndexDetails indexDetails) throws InterruptedException
  {
    getIndexer(indexDetails).waitTillCompletion();
  }

  public void waitTillCompletion(IndexDetails indexDetails, boolean allowWaitTimeOut) throws InterruptedException
  {
    getIndexer(indexDetails).waitTillCompletion(allowWaitTimeOut);
  }
  
  public RequestStatus getRequestStatus(IndexDetails indexDetails)
  {
    return getIndexer(indexDetails).getRequestStatus();
  }
  
  @Override
  public IndexStatus getIndexStatus(IndexDetails indexDetails)
  {
    return getIndexer(indexDetails).getIndexStatus(indexDetails);
  }

  public void updateIndex(ClipboardPage pageToIndex)
  {
    // The index details come from the page's class name. A null page throws NullPointerException
    // here, before any indexer is chosen.
    updateIndex(indexHelper.getIndexDetails(pageToIndex.getClassName()), pageToIndex);
  }
  
  /**
   * Updates the index with details of the provided clipboard page and index details
   * @param indexDetails metadata details of an index
   * @param pageToIndex the page to index
   */
  public void updateIndex(IndexDetails indexDetails, ClipboardPage pageToIndex)
  {
    getIndexer(indexDetails).updateIndex(indexDetails, pageToIndex);
  }

  public RequestStatus getSyncRequestStatus(IndexDetails indexDetails)
  {
    return getIndexer(indexDetails).getSyncRequestStatus();
  }

  @Override
  public void start(IndexDetails indexDetails)
  {
    getIndexer(indexDetails).start();
  }

  @Override
  public void stop(IndexDetails indexDetails)
  {
    getIndexer(indexDetails).stop();
  }

  @Override
  public void updateIndex(IndexDetails indexDetails, Set<IndexEntry> entries)
  {
    getIndexer(indexDetails).updateIndex(indexDetails, entries);
  }

  @Override
  public void cancel(IndexDetails indexDetails, boolean triggerRemoteCancelJob, boolean isSync)
  {
    getIndexer(indexDetails).cancel(indexDetails, triggerRemoteCancelJob, isSync);
  }

  @Override
  public void syncIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes)
  {
    getIndexer(indexDetails).syncIndex(indexDetails, async, mode, classes);
  }

  @Override
  public List<IndexContent> getIndexContent(IndexDetails indexDetails, ClipboardPage aPageToIndex, boolean aIsDelete, boolean aIsUpdate, Map<String, Object> indexMetaDataMap)
  {
    return getIndexer(indexDetails).getIndexContent(indexDetails, aPageToIndex, aIsDelete, aIsUpdate, indexMetaDataMap);
  }

  @Override
  public void syncIndex(IndexDetails indexDetails, IndexMode mode, List<String> classes)
  {
    getIndexer(indexDetails).syncIndex(indexDetails, mode, classes);
    
  }

  @Override
  public void updateIndex(IndexDetails indexDetails, ClipboardPage pageToIndex, boolean isDelete)
  {
    getIndexer(indexDetails).updateIndex(indexDetails, pageToIndex, isDelete);

  }

  @Override
  public void validateClusterState(boolean queryLocalNode, IndexDetails indexDetails)
  {
    getIndexer(indexDetails).validateClusterState(queryLocalNode, indexDetails);
  }
  
  
  private IndexerInternal getIndexer(IndexDetails indexDetails)
  {
    // Checked explicitly so callers get an IllegalArgumentException that names the argument, not a
    // NullPointerException from getIndexType.
    if(indexDetails == null) {
      throw new IllegalArgumentException("Missing argument: indexDetails");
    }
    
    return getIndexer(indexDetails.getIndexType());
  }

  /**
   * Package-private lookup by type. It still triggers lazy initialization, so it can be called
   * before initializeIndexerInstances.
   */
  IndexerInternal getIndexer(IndexType type)
  {
    if(!isInitialized)
    {
      initializeIndexerInstances();
    }
    // Switching on a null type throws NullPointerException, not the IllegalArgumentException
    // below.
    switch(type)
    {
      case RULE:
        return ruleIndexer;
      case DATA:
        return dataIndexer;
      case WORK:
        return workIndexer;
      case CUSTOM:
        return customIndexer;
      // Reached only by an IndexType constant without a case above. A new index type needs its own
      // field, lookup and case here.
      default:
        throw new IllegalArgumentException(String.format("Unknown type [%s]", type));
    }
  }
}
