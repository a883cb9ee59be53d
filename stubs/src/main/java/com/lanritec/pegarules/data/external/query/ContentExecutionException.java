// Stand-in for the engine's failure to execute a query's content (the requestor may not run it).
package com.lanritec.pegarules.data.external.query;

public class ContentExecutionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ContentExecutionException(String aMessage) {
        super(aMessage);
    }
}
