// Stand-in for the engine's pool of parsed references.
package com.lanritec.pegarules.data.external.clipboard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface PropertyReferencePool {
    Map<String, PropertyReference.I> POOL = new ConcurrentHashMap<>();

    static PropertyReference.I get(String aReference) {
        return POOL.computeIfAbsent(aReference == null ? "" : aReference, PropertyReference::parse);
    }

    /** The pool as an object that resolvers hand around. */
    class StaticI {
        public PropertyReference.I get(String aReference) {
            return PropertyReferencePool.get(aReference);
        }
    }
}
