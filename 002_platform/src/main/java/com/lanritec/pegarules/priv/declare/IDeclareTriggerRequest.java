package com.lanritec.pegarules.priv.declare;

import java.util.List;
import java.util.Map;

/**
 * Declare triggers to enable or disable: trigger names by class name.
 */
public interface IDeclareTriggerRequest {
    Map<String, List<String>> getTriggers();
}
