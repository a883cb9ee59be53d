// Stand-in for the engine's class definition.
package com.lanritec.pegarules.pub.dictionary;

public interface ClassInfo {
}
