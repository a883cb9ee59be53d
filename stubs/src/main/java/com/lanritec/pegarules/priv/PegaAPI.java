// Stand-in for the engine's internal API of a thread.
package com.lanritec.pegarules.priv;

import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageUtils;
import com.lanritec.pegarules.pub.runtime.PublicAPI;

public interface PegaAPI extends PublicAPI {
    boolean isBackwardChaining();

    DeclarativePageUtils getDeclarativePageUtils();
}
