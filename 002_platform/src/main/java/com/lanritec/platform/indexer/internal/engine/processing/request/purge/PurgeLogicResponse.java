/*
 * Immutable outcome of a purge, built only through the two factories: success carries a null
 * message, and failed carries the caller's.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.purge;

/**
 * How a purge of an entity's indexed instances went.
 */
public class PurgeLogicResponse {

  public enum ExecutionState {
    SUCCESS, FAILED
  }

  private final ExecutionState executionState;
  /**
   * Null on success; on failure, whatever text the caller passed.
   */
  private final String errorMessage;

  /**
   * Private, so a state pairs with a message only as the factories allow.
   */
  private PurgeLogicResponse(ExecutionState executionState, String errorMessage) {
    this.executionState = executionState;
    this.errorMessage = errorMessage;
  }

  public static PurgeLogicResponse success() {
    return new PurgeLogicResponse(ExecutionState.SUCCESS, null);
  }

  public static PurgeLogicResponse failed(String errorMessage) {
    return new PurgeLogicResponse(ExecutionState.FAILED, errorMessage);
  }

  public ExecutionState getExecutionState() {
    return executionState;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
