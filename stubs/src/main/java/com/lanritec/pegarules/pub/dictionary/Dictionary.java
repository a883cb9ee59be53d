// Stand-in for the engine's dictionary.
package com.lanritec.pegarules.pub.dictionary;

public interface Dictionary {
    ClassInfo getClassInfo(String aClassName);
}
