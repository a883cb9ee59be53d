package com.lanritec.platform.indexer.internal.engine.error;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Collects the exceptions of a piece of work that goes on after a failure, and throws one exception
 * for all of them at its end.
 *
 * @param <T> the exception thrown for the collected ones
 */
public class ExceptionAggregator<T extends RuntimeException> {

  private final Function<List<Exception>, T> aggregate;
  private final List<Exception> collected = new ArrayList<>();

  public ExceptionAggregator(Function<List<Exception>, T> aggregate) {
    this.aggregate = aggregate;
  }

  public synchronized void add(Exception exception) {
    collected.add(exception);
  }

  /** Throws the aggregate of the collected exceptions, when there are any. */
  public synchronized void throwIfAny() {
    if (!collected.isEmpty()) {
      throw aggregate.apply(ImmutableList.copyOf(collected));
    }
  }
}
