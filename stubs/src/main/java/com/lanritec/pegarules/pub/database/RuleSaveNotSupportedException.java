// Stand-in for the engine's database failure RuleSaveNotSupportedException.
package com.lanritec.pegarules.pub.database;

public class RuleSaveNotSupportedException extends DatabaseException {
    private static final long serialVersionUID = 1L;

    public RuleSaveNotSupportedException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
