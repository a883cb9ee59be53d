/*
 * Runs one copy of a crawled batch to secondary storage under the given batch name, then hands
 * back one permit of the shared semaphore.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.lanritec.pegarules.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.pegarules.priv.logicaldatastore.archivebroker.DataBrokerService;
import com.lanritec.platform.datastoreexecutor.copier.DataCopier;

import java.util.concurrent.Semaphore;

/** One copier batch on a batch requestor; gives the copy manager's permit back when done. */
public class DataCopierTask implements DataBrokerService {
  private final DataCopier copier;
  private final DataArchivalBatch batch;
  private final String batchName;
  private final Semaphore requestorAvailable;

  public DataCopierTask(DataCopier aCopier, DataArchivalBatch aBatch, String aBatchName, Semaphore aRequestorAvailable) {
    copier = aCopier;
    batch = aBatch;
    batchName = aBatchName;
    requestorAvailable = aRequestorAvailable;
  }

  @Override
  public void runService() {
    try {
      copier.copy(batch, batchName);
    } finally {
      // Released in finally so the permit comes back even when the copy throws; without this, each
      // failed copy would leave one permit fewer for later batches.
      requestorAvailable.release();
    }
  }
}
