package com.lanritec.platform.executor.queueprocessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * The node's queue processors by name.
 */
@Singleton
public class QueueProcessorRegistrar {

  private final Map<String, QueueProcessorConfig> configs = new ConcurrentHashMap<>();

  public void register(String aQueueProcessorName, QueueProcessorConfig aConfig) {
    configs.put(aQueueProcessorName, aConfig);
  }

  /** The config of the queue processor, or null when none of the name is registered. */
  public QueueProcessorConfig getQueueProcessorConfig(String aQueueProcessorName) {
    return aQueueProcessorName == null ? null : configs.get(aQueueProcessorName);
  }

  public Map<String, QueueProcessorConfig> getQueueProcessorConfigs() {
    return configs;
  }
}
