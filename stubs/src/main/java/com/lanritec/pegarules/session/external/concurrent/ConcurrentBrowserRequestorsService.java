// Stand-in for the engine's interface of the cluster-wide browser session limit (its
// implementation is 002's ConcurrentBrowserRequestorsServiceImpl).
package com.lanritec.pegarules.session.external.concurrent;

public interface ConcurrentBrowserRequestorsService {
    long updateSessionCount(long aValue);
}
