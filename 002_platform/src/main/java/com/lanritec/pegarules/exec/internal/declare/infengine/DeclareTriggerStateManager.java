/*
 * Declares per-class control of declare triggers. A caller builds a request with the builder from
 * getDeclareTriggerRequestBuilder and passes it to enableDeclareTriggers or
 * disableDeclareTriggers. It can then ask which trigger names are disabled on a class.
 */
package com.lanritec.pegarules.exec.internal.declare.infengine;

import com.lanritec.pegarules.priv.declare.IDeclareTriggerRequest;
import com.lanritec.pegarules.priv.declare.IDeclareTriggerRequestBuilder;
import com.lanritec.pegarules.priv.declare.IDeclareTriggerResponse;

import java.util.List;

/**
 * Which declare triggers are disabled, per class.
 */
public interface DeclareTriggerStateManager {
    IDeclareTriggerRequestBuilder getDeclareTriggerRequestBuilder();

    IDeclareTriggerResponse enableDeclareTriggers(IDeclareTriggerRequest triggerDetails);

    IDeclareTriggerResponse disableDeclareTriggers(IDeclareTriggerRequest triggerDetails);

    List<String> getDisabledTriggersForClass(String className);
}
