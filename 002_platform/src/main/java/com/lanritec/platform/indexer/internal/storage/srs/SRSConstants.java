package com.lanritec.platform.indexer.internal.storage.srs;

/**
 * Constants of the search and reporting service storage.
 */
public final class SRSConstants {

  /**
   * The key and the group name of the SRS data model: the merge of every published model of the
   * storage (see DeploymentLevelUpdater).
   */
  public static final String SRS_DEPLOYMENT = "Deployment";

  private SRSConstants() {
  }
}
