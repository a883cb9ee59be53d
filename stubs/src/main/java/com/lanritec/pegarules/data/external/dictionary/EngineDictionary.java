// Stand-in for the engine's dictionary of classes and properties.
package com.lanritec.pegarules.data.external.dictionary;

import com.lanritec.pegarules.pub.dictionary.Dictionary;

public interface EngineDictionary {
    interface I extends Dictionary {
        /** The definition used for a property of the mode with no definition of its own. */
        PropertyInfoAPI.I getDefaultInfoForMode(char aMode, String aTypeOrClass);

        /** The definition that an entry code (mode, type, Y or N) describes. */
        PropertyInfoAPI.I getInfoUsingEntryCode(String aEntryCode);
    }
}
