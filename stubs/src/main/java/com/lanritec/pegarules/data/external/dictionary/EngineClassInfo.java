// Stand-in for the engine's class definition.
package com.lanritec.pegarules.data.external.dictionary;

import com.lanritec.pegarules.pub.dictionary.ClassInfo;

public interface EngineClassInfo extends ClassInfo {
    boolean isUndefined();
}
