package com.lanritec.platform.indexer.engine.model.registry;

/**
 * What made the data model registry change.
 */
public enum RegistryUpdateTrigger {

  /** The node loaded the published models at its start. */
  NODE_STARTUP,
  /** A data model was published, changed or removed. */
  MODEL_CHANGE,
  /** A node reloaded a model it found missing or stale. */
  MODEL_RELOAD,
  /** A temporary model made by a BI command, with no data model record behind it. */
  TEMPORARY_BI_COMMAND
}
