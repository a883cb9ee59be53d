// Stand-in for the engine's change indicator attached to a page.
package com.lanritec.pegarules.data.external.clipboard;

import com.lanritec.pegarules.priv.clipboard.IClipboardPageChangeIndicator;

public class LightWeightClipboardPageChangeIndicator implements IClipboardPageChangeIndicator {
    private final ClipboardPageAPI page;

    public LightWeightClipboardPageChangeIndicator(ClipboardPageAPI aPage) {
        page = aPage;
    }
}
