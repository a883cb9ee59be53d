// Stand-in for the engine's property definition interfaces.
package com.lanritec.pegarules.data.external.dictionary;

import com.lanritec.pegarules.pub.dictionary.ImmutablePropertyInfo;

public interface PropertyInfoAPI {
    interface I extends ImmutablePropertyInfo {
        I changeMode(char aNewMode);
    }
}
