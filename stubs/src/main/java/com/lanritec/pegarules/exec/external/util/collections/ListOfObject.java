// Stand-in for the engine's list of objects.
package com.lanritec.pegarules.exec.external.util.collections;

public interface ListOfObject {
}
