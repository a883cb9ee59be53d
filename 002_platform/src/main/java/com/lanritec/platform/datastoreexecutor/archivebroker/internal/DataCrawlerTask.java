/*
 * Runs one crawl of a batch of parent case keys for a case type, then hands back one permit of the
 * shared semaphore; a successful crawl queues its batch for copying.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.lanritec.pegarules.priv.logicaldatastore.archivebroker.DataBrokerService;
import com.lanritec.platform.datastoreexecutor.crawler.DataCrawler;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CrawlerBatch;

import java.util.concurrent.Semaphore;

/** One crawler batch on a batch requestor; gives the crawler manager's permit back when done. */
public class DataCrawlerTask implements DataBrokerService {
  private final DataCrawler crawler;
  private final String type;
  private final String caseType;
  private final CrawlerBatch batch;
  private final Semaphore requestorAvailable;

  public DataCrawlerTask(DataCrawler aCrawler, String aType, String aCaseType, CrawlerBatch aBatch, Semaphore aRequestorAvailable) {
    crawler = aCrawler;
    type = aType;
    caseType = aCaseType;
    batch = aBatch;
    requestorAvailable = aRequestorAvailable;
  }

  @Override
  public void runService() {
    try {
      crawler.crawl(type, caseType, batch);
    } finally {
      // Released in finally so the permit comes back even when the crawl throws; otherwise each
      // failed crawl would leave one permit fewer for starting later tasks.
      requestorAvailable.release();
    }
  }
}
