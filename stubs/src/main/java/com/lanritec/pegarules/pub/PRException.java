// Stand-in for the engine's checked exception.
package com.lanritec.pegarules.pub;

public class PRException extends Exception {
    public PRException(String aMessage) {
        super(aMessage);
    }
}
