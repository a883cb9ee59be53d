package com.lanritec.platform.indexer.engine.processing.status;

import com.lanritec.pegarules.priv.biindexing.EntityStatusInfo;

import java.time.Clock;

import javax.inject.Inject;

/**
 * Estimates the time a batch indexing still needs from its rate so far (hh:mm:ss); "-" while
 * nothing was processed yet or nothing is left to process.
 */
public class RemainingTimeGenerator {

  public static final String UNKNOWN = "-";

  private final Clock clock;

  @Inject
  public RemainingTimeGenerator(Clock aClock) {
    clock = aClock;
  }

  public String findRemainingTime(EntityStatusInfo.Progress aProgress) {
    long processed = aProgress.getProcessed();
    long left = aProgress.getTotal() - processed;
    if (processed <= 0 || left <= 0 || aProgress.getStartTime() <= 0) {
      return UNKNOWN;
    }
    long elapsed = Math.max(0, clock.millis() - aProgress.getStartTime());
    long seconds = elapsed * left / processed / 1000;
    return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
  }
}
