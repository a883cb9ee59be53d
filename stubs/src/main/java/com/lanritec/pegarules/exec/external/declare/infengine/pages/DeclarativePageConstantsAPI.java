// Stand-in for the engine's data page constants.
package com.lanritec.pegarules.exec.external.declare.infengine.pages;

public interface DeclarativePageConstantsAPI {
    enum Type {
        readonly,
        editable
    }
}
