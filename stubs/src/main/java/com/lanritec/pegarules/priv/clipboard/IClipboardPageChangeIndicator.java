// Stand-in for the engine's indicator of changes to a page.
package com.lanritec.pegarules.priv.clipboard;

public interface IClipboardPageChangeIndicator {
}
