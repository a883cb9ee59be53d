// Stand-in for the page layer's messaging feature: the messages of one property or page.
package com.lanritec.platform.clipboard.feature;

import java.util.List;

public interface MessagingFeature {
    /** The messages, each a String[] of source id and text. */
    @SuppressWarnings("rawtypes")
    List getMessages();

    /** The live list of messages: removing from it removes the message. */
    List<String[]> getMessagesList();

    boolean hasMessages();

    void clearMessages();
}
