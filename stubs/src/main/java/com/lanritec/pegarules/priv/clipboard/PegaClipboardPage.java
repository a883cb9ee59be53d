// Stand-in for the engine's page options.
package com.lanritec.pegarules.priv.clipboard;

public interface PegaClipboardPage {
    /** The hash of the tenant the page was saved under (blank: the shared tenant). */
    String getTenantId();

    enum JsonFormatOptions {
        PropertyReference,
        Encode,
        ALLOW_EMPTY_PROPERTIES,
        RenderNumericValues
    }
}
