package com.lanritec.platform.executor;

/**
 * Runs after an async processor's execution, whether it succeeded or failed.
 */
public interface PostExecutionHandler<T> {
    void afterExecution(T aContext);
}
