package com.lanritec.platform.indexer.internal.engine.dispatcher.customfinder;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.search.external.dispatcher.DispatchedChange;
import com.lanritec.platform.indexer.engine.dispatcher.CustomEntityFinder;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Optional;

/**
 * {@link CustomEntityFinder} implementation that never finds an entity. It logs modifications of entities not
 * configured in the external storage prefix and not part of the data model.
 */
public class LoggingEntityFinder implements CustomEntityFinder {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(LoggingEntityFinder.class);

  /**
   * Always returns an empty Optional, so no change passed here is ever mapped to an entity. The
   * call only records the rejection.
   */
  @Override
  public Optional<IndexableEntity> locate(DispatchedChange change, ExternalStorageService storage) {
    // The debug check skips reading the class name and prefix when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "[Indexer] Change for '%s' rejected: no such entity in the data model or %s not configured.",
          change.getClassName(),
          storage.getPrefix()
      );
    }

    return Optional.empty();
  }
}
