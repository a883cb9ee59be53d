package com.lanritec.pegarules.priv.logicaldatastore.archivebroker;

/**
 * A piece of the archival run that the batch activity pzDataBrokerService runs on its requestor:
 * the crawler and copy manager services and their crawler and copier tasks.
 */
public interface DataBrokerService {
  void runService();
}
