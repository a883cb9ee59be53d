/*
 * Declares two throughput operations: updating throughput, and returning processed-record counts
 * for all queue processors as a map.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.PublicAPI;

import java.util.HashMap;

public interface QueueProcessorThroughputUtils {

  void updateThroughput(PublicAPI tools);

  HashMap<String, Integer> getRecordsProcessedByAllQPsTillNow(PublicAPI tools, ClipboardProperty status);
}
