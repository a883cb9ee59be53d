// Stand-in for the engine's settings interface of the per-operator session limit.
package com.lanritec.pegarules.session.external.concurrent;

import java.util.List;

public interface ConcurrentSessionSettings {
    List<String> getWhiteListedOperators();
}
