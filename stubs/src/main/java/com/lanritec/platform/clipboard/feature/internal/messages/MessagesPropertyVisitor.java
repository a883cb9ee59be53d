// Stand-in for the page layer's walk over the messages of a page and its properties.
package com.lanritec.platform.clipboard.feature.internal.messages;

import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public final class MessagesPropertyVisitor {
    private MessagesPropertyVisitor() {
    }

    /** Appends each message text of the property and below it on a line of its own. */
    public static void appendAllMessages(PropertyInternal aProperty, StringBuilder aBuffer, String aPrefix) {
        List<String> texts = new ArrayList<>();
        java.util.Map<String, List<String>> map = new java.util.LinkedHashMap<>();
        collect(aProperty.getRuntimeTree(), "", map);
        map.values().forEach(texts::addAll);
        for (String text : texts) {
            if (aBuffer.length() > 0) {
                aBuffer.append('\n');
            }
            aBuffer.append(aPrefix).append(text);
        }
    }

    static void collect(FeatureDataTree aNode, String aReference, Map<String, List<String>> aMap) {
        List<String[]> messages = MessagingFeatureImpl.messagesOf(aNode);
        if (messages != null && !messages.isEmpty()) {
            List<String> texts = aMap.computeIfAbsent(aReference, key -> new ArrayList<>());
            messages.forEach(message -> texts.add(message[1]));
        }
        for (Iterator<Map.Entry<Object, FeatureDataTree>> it = aNode.iterator(); it != null && it.hasNext(); ) {
            Map.Entry<Object, FeatureDataTree> child = it.next();
            String key = child.getKey() instanceof Integer ? "(" + ((Integer) child.getKey() + 1) + ")" : "." + child.getKey();
            collect(child.getValue(), aReference + key, aMap);
        }
    }
}
