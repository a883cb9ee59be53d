// Stand-in for the engine's concurrent most-recently-used map: a synchronized access-ordered map whose
// values are held by soft references, so the garbage collector may drop entries under memory pressure.
package com.lanritec.pegarules.priv.collections.map;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConcurrentMostRecentlyUsedMapWithSoftReference<K, V> extends AbstractMap<K, V> {
    private final Map<K, SoftReference<V>> map = new LinkedHashMap<>(16, 0.75f, true);

    @Override
    public synchronized V get(Object aKey) {
        SoftReference<V> reference = map.get(aKey);
        V value = reference == null ? null : reference.get();
        if (reference != null && value == null) {
            map.remove(aKey);
        }
        return value;
    }

    @Override
    public synchronized V put(K aKey, V aValue) {
        SoftReference<V> previous = map.put(aKey, new SoftReference<>(aValue));
        return previous == null ? null : previous.get();
    }

    @Override
    public synchronized V remove(Object aKey) {
        SoftReference<V> previous = map.remove(aKey);
        return previous == null ? null : previous.get();
    }

    @Override
    public synchronized Set<Entry<K, V>> entrySet() {
        return map.entrySet().stream().filter(e -> e.getValue().get() != null)
                .map(e -> new SimpleImmutableEntry<>(e.getKey(), e.getValue().get())).collect(Collectors.toSet());
    }
}
