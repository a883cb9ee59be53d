// Stand-in for the page layer's failure to collect messages below a page: what was collected and
// the references that could not be read.
package com.lanritec.platform.clipboard.feature.internal.messages;

import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;

import java.util.Set;

public class MessagesUnsupportedFeatureException extends UnsupportedFeatureException {
    private static final long serialVersionUID = 1L;

    private final StringBuilder partialResults;
    private final Set<String> unsupportedRefs;

    public MessagesUnsupportedFeatureException(String aMessage, StringBuilder aPartialResults, Set<String> aUnsupportedRefs) {
        super(aMessage);
        partialResults = aPartialResults;
        unsupportedRefs = aUnsupportedRefs;
    }

    public StringBuilder getPartialResults() {
        return partialResults;
    }

    public Set<String> getUnsupportedRefs() {
        return unsupportedRefs;
    }
}
