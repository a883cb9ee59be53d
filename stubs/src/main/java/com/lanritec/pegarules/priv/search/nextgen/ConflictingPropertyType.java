// Stand-in for the engine's kinds of conflicting property: a scalar value or an embedded page.
package com.lanritec.pegarules.priv.search.nextgen;

public enum ConflictingPropertyType {
    SCALAR, EMBEDDED
}
