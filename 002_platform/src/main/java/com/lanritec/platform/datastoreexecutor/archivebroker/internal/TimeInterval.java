package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.common.base.Predicate;

import java.util.concurrent.TimeUnit;

/** Holds while the interval that began at its making lasts (one hour): how long a poller keeps asking. */
public class TimeInterval implements Predicate<Object> {
  private static final long INTERVAL = TimeUnit.HOURS.toMillis(1);

  private final long start = System.currentTimeMillis();

  @Override
  public boolean apply(Object aIgnored) {
    return System.currentTimeMillis() - start < INTERVAL;
  }
}
