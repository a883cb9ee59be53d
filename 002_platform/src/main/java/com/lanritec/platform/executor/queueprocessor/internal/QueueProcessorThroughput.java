/*
 * Carries per-processor throughput between a stored metrics page and later updates. The
 * constructor loads each pzQPMetrics entry into a map keyed by processor name. updateThroughput
 * adds a snapshot per processor and raises its best rate. toPage writes the map back, position by
 * position. A null page starts empty, and the state lives in an unsynchronized LinkedHashMap.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The throughput of each queue processor as the metrics instance keeps it (one pzQPMetrics page
 * per processor): when it was first measured, the highest rate attained (records a second) and the
 * latest snapshot of its records processed.
 */
class QueueProcessorThroughput {

  /**
   * A processor's total records processed at a moment in milliseconds; it is the base for the next
   * rate.
   */
  static class SnapshotOfQueueProcessor implements Serializable {
    private final long snapshotTime;
    private final int recordsProcessed;

    SnapshotOfQueueProcessor(long aSnapshotTime, int aRecordsProcessed) {
      snapshotTime = aSnapshotTime;
      recordsProcessed = aRecordsProcessed;
    }

    long getSnapshotTime() {
      return snapshotTime;
    }

    int getRecordsProcessed() {
      return recordsProcessed;
    }
  }

  /**
   * createTime is set when a processor is first seen and never changes, throughput only rises, and
   * latest is replaced by every update.
   */
  private static class Metric {
    long createTime;
    int throughput;
    SnapshotOfQueueProcessor latest;
  }

  /**
   * Insertion order, loaded entries first and then new processors in the order first updated,
   * fixes each processor's position in toPage.
   */
  private final Map<String, Metric> metrics = new LinkedHashMap<>();

  QueueProcessorThroughput(ClipboardPage aMetricsPage) {
    if (aMetricsPage == null) {
      return;
    }
    // Times are stored as strings of milliseconds. A later entry with the same processor name
    // replaces an earlier one.
    Iterator<ClipboardProperty> entries = aMetricsPage.getProperty("pzQPMetrics").iterator();
    while (entries.hasNext()) {
      ClipboardPage entry = entries.next().getPageValue();
      Metric metric = new Metric();
      metric.createTime = Long.parseLong(entry.getString("pzCreateTime"));
      metric.throughput = entry.getInteger("pzThroughput");
      metric.latest = new SnapshotOfQueueProcessor(Long.parseLong(entry.getString("pzSnapshotTime")),
          entry.getInteger("pxRecordsProcessed"));
      metrics.put(entry.getString("pyQueueProcessorName"), metric);
    }
  }

  /** Takes a snapshot of each processor's records; a rate above its best so far becomes its throughput. */
  void updateThroughput(Map<String, Integer> aRecordsProcessed) {
    long now = System.currentTimeMillis();
    for (Map.Entry<String, Integer> records : aRecordsProcessed.entrySet()) {
      Metric metric = metrics.computeIfAbsent(records.getKey(), name -> {
        Metric created = new Metric();
        created.createTime = now;
        return created;
      });
      // A rate needs a previous snapshot and a clock that has moved on; otherwise, as on first
      // sight, only the snapshot is replaced. Example: 1000 records at 10000 ms, then 1600 at
      // 13000 ms give 600*1000/3000 = 200 a second. A falling count gives a negative rate, which
      // max ignores.
      if (metric.latest != null && now > metric.latest.getSnapshotTime()) {
        long rate = (records.getValue() - metric.latest.getRecordsProcessed()) * 1000L / (now - metric.latest.getSnapshotTime());
        metric.throughput = (int) Math.max(metric.throughput, rate);
      }
      metric.latest = new SnapshotOfQueueProcessor(now, records.getValue());
    }
  }

  /**
   * Writes metric n to the 1-based pzQPMetrics entry n. Every metric has a latest snapshot here,
   * because both the constructor and updateThroughput set one.
   */
  ClipboardPage toPage(ClipboardPage aPage) {
    int index = 1;
    for (Map.Entry<String, Metric> metric : metrics.entrySet()) {
      ClipboardPage entry = aPage.getProperty("pzQPMetrics").getPageValue(index++);
      entry.putString("pyQueueProcessorName", metric.getKey());
      entry.putString("pzCreateTime", Long.toString(metric.getValue().createTime));
      entry.getProperty("pxCreateDateTime").setValue(new Date(metric.getValue().createTime));
      entry.putString("pzThroughput", Integer.toString(metric.getValue().throughput));
      entry.putString("pzSnapshotTime", Long.toString(metric.getValue().latest.getSnapshotTime()));
      entry.putString("pxRecordsProcessed", Integer.toString(metric.getValue().latest.getRecordsProcessed()));
    }
    return aPage;
  }
}
