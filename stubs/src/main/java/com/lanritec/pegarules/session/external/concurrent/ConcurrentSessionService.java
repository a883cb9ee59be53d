// Stand-in for the engine's interface of the per-operator session limit (its implementation is
// 002's ConcurrentSessionServiceImpl).
package com.lanritec.pegarules.session.external.concurrent;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public interface ConcurrentSessionService {
    void initialize(ClipboardPage aProcessPage);

    boolean doesOperatorHavingRequestorHasMaximumActiveSessions(String aRequestorId);

    boolean doesOperatorHaveMaximumActiveSessions(String aOperatorID, String aCurrentRequestorID);

    boolean isRequestorActive(String aRequestorId);

    boolean isBrowserDisconnected(String aRequestorId);
}
