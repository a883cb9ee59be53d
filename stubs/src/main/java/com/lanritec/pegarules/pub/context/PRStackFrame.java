// Stand-in for the engine's frame of a thread's stack (an activity step's primary page).
package com.lanritec.pegarules.pub.context;

public interface PRStackFrame {
    enum Type {
        DEFAULT
    }
}
