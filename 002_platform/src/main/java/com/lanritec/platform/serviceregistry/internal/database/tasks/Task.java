package com.lanritec.platform.serviceregistry.internal.database.tasks;

/**
 * A background task of the registry, asked at each tick of the task executor whether to run.
 */
public interface Task {
    String getName();

    void execute() throws Exception;

    boolean shouldExecute();

    default void shutdown() {
    }
}
