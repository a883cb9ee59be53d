// Stand-in for the engine's database failure RuleSaveNotSupportedException (unchecked: code catches it
// around native SQL calls that declare no checked exception).
package com.lanritec.pegarules.pub.database;

public class RuleSaveNotSupportedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuleSaveNotSupportedException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
