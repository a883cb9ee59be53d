package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.DedicatedQueueProcessor;

import java.util.List;

/**
 * A dedicated queue processor with the messages it holds for the open transaction.
 */
interface DedicatedQueueProcessorInternal extends DedicatedQueueProcessor {
  List<ClipboardPage> getDeferredMessages();

  void removeDeferredMessages();
}
