// Stand-in for the engine's exception on input that cannot be saved.
package com.lanritec.pegarules.pub.database;

import com.lanritec.pegarules.pub.PRException;

public class BadInputException extends PRException {
    public BadInputException(String aMessage) {
        super(aMessage);
    }
}
