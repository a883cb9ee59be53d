// Stand-in for the engine's pulse message: work that a system pulse carries to the nodes, each of which performs it.
package com.lanritec.pegarules.pub.context;

import java.io.Serializable;

public interface PRPulseMessage extends Serializable {
    void perform();
}
