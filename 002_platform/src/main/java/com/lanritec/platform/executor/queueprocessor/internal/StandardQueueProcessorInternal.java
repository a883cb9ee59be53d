package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.StandardQueueProcessor;

import java.util.List;

/**
 * The standard queue processor with the messages it holds for the open transaction.
 */
interface StandardQueueProcessorInternal extends StandardQueueProcessor {
  List<ClipboardPage> getDeferredMessages();

  void removeDeferredMessages();
}
