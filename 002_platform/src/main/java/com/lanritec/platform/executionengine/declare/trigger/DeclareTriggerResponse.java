package com.lanritec.platform.executionengine.declare.trigger;

import com.lanritec.pegarules.priv.declare.IDeclareTriggerResponse;

/**
 * The answer to an enable or disable request.
 */
public class DeclareTriggerResponse implements IDeclareTriggerResponse {
}
