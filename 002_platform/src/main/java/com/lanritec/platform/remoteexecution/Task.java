package com.lanritec.platform.remoteexecution;

import java.io.Serializable;

/**
 * Work sent to members of the cluster: it runs on each member and gives that member's result.
 *
 * @param <P> the type of the task's parameters
 * @param <R> the type of its result
 */
public interface Task<P extends Serializable, R extends Serializable> extends Serializable {
    R execute();
}
