// Stand-in for the engine's links between reference properties and their targets.
package com.lanritec.pegarules.data.external.clipboard;

public interface ReferencePropertyLink {
    interface I {
    }
}
