// Stand-in for the engine's list property filtered by keys.
package com.lanritec.pegarules.pub.clipboard;

public interface FilteredClipboardProperty extends ClipboardProperty {
}
