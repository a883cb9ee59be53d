// Stand-in for the engine's choice of classes for a re-index: all, the listed ones, or all but those.
package com.lanritec.pegarules.priv.search.nextgen;

public enum IndexMode {
    ALL, INCLUDE, EXCLUDE
}
