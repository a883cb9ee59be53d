// Stand-in for the engine's page options.
package com.lanritec.pegarules.priv.clipboard;

public interface PegaClipboardPage {
    enum JsonFormatOptions {
        PropertyReference,
        Encode,
        ALLOW_EMPTY_PROPERTIES,
        RenderNumericValues
    }
}
