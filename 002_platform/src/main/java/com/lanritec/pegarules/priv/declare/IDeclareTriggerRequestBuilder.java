package com.lanritec.pegarules.priv.declare;

/**
 * Builds a declare trigger request.
 */
public interface IDeclareTriggerRequestBuilder {
    IDeclareTriggerRequestBuilder addTrigger(String aClassName, String aTriggerName);

    IDeclareTriggerRequest build();
}
