package com.lanritec.platform.datastoreexecutor.archivebroker;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The settings of the archival run (node settings archival/*), read anew on each call so that a
 * change applies from the next run.
 */
public class ArchiverSettings {
  private final Provider<SystemSettings> settings;

  @Inject
  public ArchiverSettings(Provider<SystemSettings> aSettings) {
    settings = aSettings;
  }

  private int getInt(String aName, int aDefault) {
    return settings.get().getAsInt("archival/" + aName, aDefault);
  }

  /** The most cases a crawler run takes (archival/batchSize, 10000). */
  public int getBatchSize() {
    return getInt("batchSize", 10000);
  }

  /** The cases of one crawler or copier batch (archival/commitSize, 100). */
  public int getCommitSize() {
    return getInt("commitSize", 100);
  }

  /** The rows of one batch insert, update or delete of the metadata (archival/insertBatchSize, 1000). */
  public int getInsertBatchSize() {
    return getInt("insertBatchSize", 1000);
  }

  /** The crawler tasks that run at once (archival/maxRequestorChildren, 2). */
  public int getMaxRequestorChildren() {
    return getInt("maxRequestorChildren", 2);
  }

  /** The copier tasks that run at once (archival/maxCopierRequestors, 2). */
  public int getMaxCopierRequestors() {
    return getInt("maxCopierRequestors", 2);
  }

  /** Whether the run's statistics are logged whatever the log level (archival/forcedLogging). */
  public boolean useForcedLoggingEnabled() {
    return Boolean.parseBoolean(settings.get().getDynamic("archival", "forcedLogging"));
  }
}
