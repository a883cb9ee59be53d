/*
 * Walks database result rows and turns them into batch-indexing work items, one row or one batch
 * at a time. In queue mode, next() packs the instance keys of up to batchSize qualifying rows into
 * one enqueue page; otherwise it turns exactly one row into an item. Rows without the required
 * keys, or rejected by the helper, are skipped through readFromPage, so next() can return absent.
 * The tenant id and the bulk counter persist across calls, giving each queue batch a distinct
 * tracking id. Callers check hasNext() before each next().
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.base.Optional;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.priv.database.ResultPageIterator;
import com.lanritec.pegarules.priv.search.nextgen.IndexMode;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;

public class WorkItemBatchIterator
{
  private static final String VERSION = ModuleVersion.register("$Id: WorkItemBatchIterator.java 202460 2016-07-08 08:57:48Z bjones $");

  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer");
  private final int batchSize;
  private ResultPageIterator it;
  private boolean isRule;
  private boolean isMT;
  private IndexDetailsHelper indexHelper;
  private PegaIndexerImpl.InstanceType instanceType;
  private PRThread thread;
  private String tenantId;
  private BatchIndexer.WorkItem.Type type;
  private IndexMode mode;
  private boolean isQP;
  private String trackingId;
  private int bulkCounter = 0;

  public WorkItemBatchIterator( ResultIteratorResultPackager packager, int batchSize, boolean isRule, boolean isMT, IndexDetailsHelper indexHelper, IndexMode mode, PegaIndexerImpl.InstanceType instanceType,
      PRThread thread, BatchIndexer.WorkItem.Type type, String trackingId, boolean isQP)
  {
    super();
    this.batchSize = batchSize;
    this.isRule = isRule;
    this.isMT = isMT;
    this.indexHelper = indexHelper;
    this.instanceType = instanceType;
    this.thread = thread;
    this.type = type;
    this.isQP = isQP;
    this.it = packager.getResultIter();
    this.trackingId = trackingId;
    this.mode = mode;
  }

  /**
   * Reflects only the raw result rows, so a true result can still be followed by an absent item
   * when the remaining rows are filtered out.
   */
  public boolean hasNext()
  {
    return it.hasNext();
  }

  public Optional<BatchIndexer.WorkItem> next() throws DatabaseException
  {
    return isQP ? prepareWorkItemForQP() : prepareWorkItem();
  }

  private Optional<BatchIndexer.WorkItem> prepareWorkItemForQP() throws DatabaseException
  {
    // Batch the enqueueing
    ClipboardPage queuePage = new IndexMessageHelper().prepareEnqueueItemToIndex(thread, instanceType.className, indexHelper.isDedicatedIndex(), type, indexHelper, mode, null);
    ClipboardProperty property = queuePage.getProperty(".pzKeys");
    int count = 0;
    int i = 1;
    // Only rows that qualify count toward batchSize, so one call can consume more rows than
    // batchSize. Keys go into 1-based positions of the list.
    while( it.hasNext() && count < batchSize )
    {
      Optional<InstanceDetails> readFromPage = readFromPage((ClipboardPage)it.next());
      if(readFromPage.isPresent())
      {
        property.add(i++, readFromPage.get().getInsKey());
        // The tenant is taken from the first qualifying row only, and because the field persists,
        // later batches reuse it.
        if(isMT && tenantId == null)
        {
          tenantId = readFromPage.get().getTenantId();
        }
        count++;
      }
    }
    // The counter advances even when no key was added, so tracking ids can skip numbers for empty
    // batches.
    bulkCounter++;
    String bulkTrackingId = TrackingIdUtils.trackingIdWithBulkCounter( trackingId, bulkCounter );
    queuePage.putString("pzTrackId", bulkTrackingId);
    if( oLog.isDebugEnabled() )
    {
      oLog.debug("[Track: '%s'] Added %d keys to work item '%s %s'", new Object[] { trackingId, count, instanceType.className , type } );
    }
    // Returns absent when no row in this pass qualified, for example when the last rows all lacked
    // pzInsKey.
    return count > 0 ? Optional.of(new BatchIndexer.WorkItem(tenantId, queuePage, instanceType, type, bulkTrackingId)) : Optional.<BatchIndexer.WorkItem> absent();
  }

  private Optional<BatchIndexer.WorkItem> prepareWorkItem() throws DatabaseException
  {
    // Consumes exactly one row, and the item carries that row's own tracking id rather than a
    // derived one.
    ClipboardPage page = (ClipboardPage)it.next();

    Optional<InstanceDetails> readFromPage = readFromPage(page);
    if( readFromPage.isPresent() )
    {
      return Optional.of(new BatchIndexer.WorkItem(readFromPage.get().getTenantId(), readFromPage.get().getInsKey(), instanceType, type, page.getString("pzTrackId")));
    }
    // page does not satisfy filter - no work item
    return Optional.<BatchIndexer.WorkItem> absent();
  }

  private Optional<InstanceDetails> readFromPage(ClipboardPage page)
  {
    String pzInsKey = page.getStringIfPresent("pzInsKey");
    String pxInsName = page.getStringIfPresent("pxInsName");
    String pyRuleSet = isRule ? page.getStringIfPresent("pyRuleSet") : null;
    // A row qualifies only with pzInsKey. Rule rows also need pxInsName and pyRuleSet, and any row
    // can still be rejected by the helper's skip check.
    if( pzInsKey == null )
    {
      return Optional.absent();
    }
    else if( ( pxInsName == null && isRule ) || ( isRule && pyRuleSet == null ) )
    {
      return Optional.absent();
    }
    else if( indexHelper.skipInstance(page, thread) )
    {
      return Optional.absent();
    }
    String instanceTenantId = prepareTenantID(page);
    return Optional.of(new InstanceDetails(pzInsKey, instanceTenantId));

  }

  /**
   * Returns null outside multi-tenant mode. Otherwise it uses the page's tenant, falling back to
   * the instance type's tenant when the page has none.
   */
  protected String prepareTenantID(ClipboardPage page)
  {
    String instanceTenantId = null;
    if( isMT )
    {
      instanceTenantId = IndexUtils.getTenantId(page);
      instanceTenantId = instanceTenantId != null ? instanceTenantId : instanceType.tenantId;
    }
    return instanceTenantId;
  }

  /**
   * Pairs the instance key with the tenant chosen for it, so both come from one readFromPage call.
   */
  private class InstanceDetails
  {
    private String pzInsKey;

    private String instanceTenantId;

    public InstanceDetails(String pzInsKey, String tenantId)
    {
      super();
      this.pzInsKey = pzInsKey;
      this.instanceTenantId = tenantId;
    }

    public String getInsKey()
    {
      return pzInsKey;
    }

    public String getTenantId()
    {
      return instanceTenantId;
    }

  }

}
