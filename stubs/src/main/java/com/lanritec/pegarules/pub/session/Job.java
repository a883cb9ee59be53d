// Stand-in for the engine's job that a node runs for another: it takes its request and gives its response.
package com.lanritec.pegarules.pub.session;

import java.io.Serializable;

public interface Job<P extends Serializable, R extends Serializable> {
    R run(P aRequest);
}
