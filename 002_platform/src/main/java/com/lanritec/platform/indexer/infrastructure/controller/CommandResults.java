package com.lanritec.platform.indexer.infrastructure.controller;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

/**
 * The results of a command: the objects its handler returned, looked up by class.
 */
public final class CommandResults {

  private static final CommandResults EMPTY = new CommandResults(ImmutableList.of());

  private final List<Object> results;

  private CommandResults(List<Object> aResults) {
    results = aResults;
  }

  /**
   * @param aResults the results.
   * @return the results of a command.
   */
  public static CommandResults of(Object... aResults) {
    return new CommandResults(ImmutableList.copyOf(aResults));
  }

  /**
   * @return the results of a command that returns none.
   */
  public static CommandResults empty() {
    return EMPTY;
  }

  /**
   * @param aType the class of the result.
   * @param <T>   the result class.
   * @return the first result of that class.
   * @throws IllegalStateException when the command returned none.
   */
  public <T> T fetchResult(Class<T> aType) {
    for (Object result : results) {
      if (aType.isInstance(result)) {
        return aType.cast(result);
      }
    }
    throw new IllegalStateException("The command returned no result of type '" + aType.getSimpleName() + "'");
  }

  /**
   * @param aType      the class of the result.
   * @param aTransform what to make of it.
   * @param <T>        the result class.
   * @param <R>        the class of what is made of it.
   * @return the result of that class transformed.
   */
  public <T, R> R transform(Class<T> aType, Function<T, R> aTransform) {
    return aTransform.apply(fetchResult(aType));
  }

  @Override
  public String toString() {
    return "CommandResults" + results;
  }
}
