// Stand-in for the engine's lists of properties changed on a page.
package com.lanritec.pegarules.data.external.clipboard;

public interface ChangedPropertyLists {
}
