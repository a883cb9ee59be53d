// Stand-in for the engine's data page definition.
package com.lanritec.pegarules.exec.external.declare.infengine.pages;

public interface DeclarativePageDefinition {
    DeclarativePageConstantsAPI.Type getType();
}
