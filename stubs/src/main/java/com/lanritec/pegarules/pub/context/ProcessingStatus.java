// Stand-in for the engine's step status. The stand-in records no step results, so there is no
// worst status to back out.
package com.lanritec.pegarules.pub.context;

public class ProcessingStatus {
    public void backoutWorst() {
    }
}
