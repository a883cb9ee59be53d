// Stand-in for the engine's change of one instance as the dispatchers receive it.
package com.lanritec.pegarules.search.external.dispatcher;

public interface DispatchedChange extends ChangeDescription {

    String getClassName();

    String getKey();
}
