/*
 * Keeps, in one map shared across calls, the trigger names currently disabled for each class name.
 * Disabling adds a request's names to that class's list without duplicates, enabling removes them,
 * and the lookup hands back the list for a class. For example, disabling {A: [t1, t2]} and then
 * {A: [t2, t3]} leaves A with [t1, t2, t3]; enabling {A: [t1]} then leaves [t2, t3].
 */
package com.lanritec.platform.executionengine.declare.trigger;

import com.lanritec.pegarules.exec.internal.declare.infengine.DeclareTriggerStateManager;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.declare.IDeclareTriggerRequest;
import com.lanritec.pegarules.priv.declare.IDeclareTriggerRequestBuilder;
import com.lanritec.pegarules.priv.declare.IDeclareTriggerResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeclareTriggerStateManagerImpl implements DeclareTriggerStateManager{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Keyed by class name; each list is kept free of repeats by mergeList. A list is created by
     * the first disable for its class and is never taken out of the map, even after enable has
     * emptied it.
     */
    ConcurrentHashMap<String, List<String>> disabledTriggers = new ConcurrentHashMap<String, List<String>>();
    /**
     * {@inheritDoc}
     */
    public IDeclareTriggerRequestBuilder getDeclareTriggerRequestBuilder() {
        return new DeclareTriggerRequestBuilder();
    }

    /**
     * {@inheritDoc}
     */
    public IDeclareTriggerResponse enableDeclareTriggers(IDeclareTriggerRequest triggerDetails) {
        Map<String, List<String>> triggers = triggerDetails.getTriggers();
        Set<Entry<String, List<String>>> entrySet = triggers.entrySet();
        for(Iterator<Entry<String, List<String>>> iterator = entrySet.iterator();iterator.hasNext();){
            Entry<String, List<String>> entry = iterator.next();
            String inClass = entry.getKey();
            List<String> triggersList = entry.getValue();
            // A class that was never disabled has nothing to remove and is skipped; removeAll
            // drops every occurrence of each listed name and ignores names that are not present.
            if(disabledTriggers.containsKey(inClass)){
                List<String> triggerCacheList = disabledTriggers.get(inClass);
                triggerCacheList.removeAll(triggersList);
            }
        }
        return new DeclareTriggerResponse();
    }

    /**
     * {@inheritDoc}
     */
    public IDeclareTriggerResponse disableDeclareTriggers(IDeclareTriggerRequest triggerDetails) {
        Map<String, List<String>> triggers = triggerDetails.getTriggers();
        Set<Entry<String, List<String>>> entrySet = triggers.entrySet();
        for(Iterator<Entry<String, List<String>>> iterator = entrySet.iterator();iterator.hasNext();){
            Entry<String, List<String>> entry = iterator.next();
            String inClass = entry.getKey();
            List<String> triggersList = entry.getValue();
            // The first disable for a class stores an empty list, so the get below finds one to
            // merge into.
            if(!disabledTriggers.containsKey(inClass)){
                List<String> triggerCacheList = new ArrayList<String>();
                disabledTriggers.put(inClass, triggerCacheList);
            }
            List<String> triggerCacheList = disabledTriggers.get(inClass);
            mergeList(triggersList, triggerCacheList);
        }
        return new DeclareTriggerResponse();
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getDisabledTriggersForClass(String className) {
        if(disabledTriggers.containsKey(className)){
            // Hands back the stored list itself rather than a copy, so later enable and disable
            // calls change what the caller holds; a class with no entry gets an immutable empty
            // list.
            return disabledTriggers.get(className);
        }
        return Collections.emptyList();
    }

    /**
     * This method adds the first's list content to the second after checking it does not contain the element.
     * @param fromList
     * @param toList
     */
    private void mergeList(List<String> fromList,List<String> toList){
        for(Iterator<String> iterator = fromList.iterator();iterator.hasNext();){
            String trigger = iterator.next();
            // Since toList is checked on every pass, repeats within fromList are kept out as well:
            // merging [x, x] into [] gives [x].
            if(!toList.contains(trigger)){
                toList.add(trigger);
            }
        }
    }

}
