/*
 * Saves each message in a list as a delayed item page. The message's properties are copied in
 * first, and then the class, queue processor name, SCHEDULED status and processing time are set
 * over them. All items share one timestamp taken before the loop, and an empty list saves nothing.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;

import java.util.List;

/**
 * Writes the messages of a delayed queue processor as its scheduled items.
 */
public class DelayedQueueProcessorOperations {
  static final String DELAYED_ITEM_CLASS = "System-Message-QueueProcessor-DelayedItem";

  void schedule(String aQueueName, List<ClipboardPage> aMessages, PublicAPI aTools) {
    String now = aTools.getDateTimeUtils().getCurrentTimeStamp();
    for (ClipboardPage message : aMessages) {
      ClipboardPage item = aTools.createPage(DELAYED_ITEM_CLASS, "");
      item.putAll(message, (byte) 0);
      // These puts come after putAll, so they overwrite any same-named properties copied from the
      // message.
      item.putString("pxObjClass", DELAYED_ITEM_CLASS);
      item.putString("pyQueueProcessorName", aQueueName);
      item.putString("pyItemStatus", "SCHEDULED");
      item.putString("pzTimeForProcessing", now);
      // Each item is saved on its own, so a failure part-way leaves the earlier items saved.
      aTools.getDatabase().save(item, false, false);
    }
  }
}
