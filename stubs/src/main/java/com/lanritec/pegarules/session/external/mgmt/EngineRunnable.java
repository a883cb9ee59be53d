// Stand-in for the engine's task that runs in a requestor's context.
package com.lanritec.pegarules.session.external.mgmt;

import java.util.Map;

public interface EngineRunnable {
    Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo);
}
