/*
 * Groups trigger names under their class name, keeping classes in the order they were first added,
 * and turns the collected map into a request.
 */
package com.lanritec.platform.executionengine.declare.trigger;

import com.lanritec.pegarules.priv.declare.IDeclareTriggerRequest;
import com.lanritec.pegarules.priv.declare.IDeclareTriggerRequestBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects trigger names by class name into a request.
 */
public class DeclareTriggerRequestBuilder implements IDeclareTriggerRequestBuilder {

    private final Map<String, List<String>> triggers = new LinkedHashMap<String, List<String>>();

    public IDeclareTriggerRequestBuilder addTrigger(String aClassName, String aTriggerName) {
        // The list is made the first time a class appears, and duplicates are kept: adding (A,t1),
        // (B,t2), (A,t3) gives A→[t1,t3], B→[t2].
        triggers.computeIfAbsent(aClassName, k -> new ArrayList<String>()).add(aTriggerName);
        return this;
    }

    public IDeclareTriggerRequest build() {
        // The request reads a new map with the entries at build time, so classes first added after
        // build do not appear in it.
        Map<String, List<String>> request = new LinkedHashMap<String, List<String>>(triggers);
        return () -> request;
    }
}
