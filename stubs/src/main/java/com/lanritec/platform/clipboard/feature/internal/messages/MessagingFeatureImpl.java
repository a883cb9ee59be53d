// Stand-in for the page layer's messaging feature: messages kept as the MESSAGES data of the
// property's runtime tree node, each a String[] of source id, text, field, key and class.
package com.lanritec.platform.clipboard.feature.internal.messages;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.MessagingFeature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MessagingFeatureImpl implements MessagingFeature {
    private final PropertyInternal property;

    public MessagingFeatureImpl(PropertyInternal aProperty) {
        property = aProperty;
    }

    static List<String[]> messagesOf(FeatureDataTree aNode) {
        return (List<String[]>) aNode.getNodeInfo().getFeatureData(Feature.MESSAGES);
    }

    private List<String[]> live() {
        List<String[]> messages = messagesOf(property.getRuntimeTree());
        if (messages == null) {
            messages = new ArrayList<>();
            ((FeatureDataImpl) property.getRuntimeTree().getNodeInfo()).setFeatureData(Feature.MESSAGES, messages);
        }
        return messages;
    }

    @Override
    public List getMessages() {
        List<String[]> messages = messagesOf(property.getRuntimeTree());
        return messages == null ? new ArrayList<>() : messages;
    }

    @Override
    public List<String[]> getMessagesList() {
        return live();
    }

    @Override
    public boolean hasMessages() {
        List<String[]> messages = messagesOf(property.getRuntimeTree());
        return messages != null && !messages.isEmpty();
    }

    /** Adds a message unless the same text is already there; true when it was added. */
    public boolean addMessage(String aSourceId, String aMsgDescr, String aFieldName, String aPzInsKey, String aClassName) {
        List<String[]> messages = live();
        for (String[] message : messages) {
            if (message[1].equals(aMsgDescr)) {
                return false;
            }
        }
        messages.add(new String[] {aSourceId, aMsgDescr, aFieldName, aPzInsKey, aClassName});
        return true;
    }

    @Override
    public void clearMessages() {
        live().clear();
    }

    /** Clears the messages of the page and of everything below it. */
    public void clearEmbeddedMessages() {
        clear(property.getRuntimeTree());
    }

    private static void clear(FeatureDataTree aNode) {
        List<String[]> messages = messagesOf(aNode);
        if (messages != null) {
            messages.clear();
        }
        for (Iterator<Map.Entry<Object, FeatureDataTree>> it = aNode.iterator(); it != null && it.hasNext(); ) {
            clear(it.next().getValue());
        }
    }

    public boolean hasMessages(boolean aConsiderPropMessages) {
        return aConsiderPropMessages ? getMessagesCountAll() > 0 : hasMessages();
    }

    /** All messages of the page and below, one per line. */
    public String getMessagesAll() {
        StringBuilder all = new StringBuilder();
        MessagesPropertyVisitor.appendAllMessages(property, all, "");
        return all.toString();
    }

    public int getMessagesCountAll() {
        return getMessagesMap(false, false).values().stream().mapToInt(list -> ((List) list).size()).sum();
    }

    /** Messages by reference below the page ("" for the page's own). */
    public Map getMessagesMap(boolean aReturnEntryHandles, boolean aSeparatePageMessages) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        MessagesPropertyVisitor.collect(property.getRuntimeTree(), "", map);
        return map;
    }
}
