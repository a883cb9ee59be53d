// Stand-in for the engine's internal clipboard page interface; the program's implementation is LegacyPageAdapter.
package com.lanritec.pegarules.data.external.clipboard;

import com.lanritec.pegarules.priv.clipboard.PegaClipboardPage;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.pegarules.priv.clipboard.sourceresolver.SourceResolver;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;

import java.util.Collections;
import java.util.Set;

public interface ClipboardPageAPI extends ClipboardPage, PegaClipboardPage {
    String getString(String aReference, boolean aAvoidAutoChain, PropertyReference.I aRef);
    String getStringIfPresent(String aReference, boolean aAvoidAutoChain, PropertyReference.I aRef);
    Object getValueInType(String aReference, boolean aAvoidAutoChain, PropertyReference.I aRef, char aType, boolean aCreateLeafProperty);
    BigDecimal getBigDecimal(String aReference, boolean aAvoidAutoChain);
    ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking, ClipboardObject aProspectiveParent);
    void setParent(ClipboardObject aParent);
    void adoptJSONObjectWithMetaData(String aJSON, SourceResolver aResolver) throws InvalidStreamError;
    StorageStream getPropertyStream();
    <T> T getReduxPage();

    /** Named page references are not kept: no forward links. */
    @SuppressWarnings("rawtypes")
    default Set getNamedPageReferenceForwardLinks() {
        return Collections.emptySet();
    }

    /** Parameters of getStreamForm. */
    class GetStreamFormParameter extends PageEncodeParameters {
    }
}
