package com.lanritec.platform.indexer.internal.infrastructure.toolset;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Maps of collections.
 */
public final class Mappers {

  private Mappers() {
  }

  /**
   * @param aValues    the values.
   * @param aKey       the key of a value.
   * @param aDuplicate the exception for a key that two values have.
   * @return the values by key, in the collection's order.
   */
  public static <K, V> Map<K, V> map(Collection<V> aValues, Function<V, K> aKey,
      Function<K, ? extends RuntimeException> aDuplicate) {
    Map<K, V> map = new LinkedHashMap<>();
    for (V value : aValues) {
      K key = aKey.apply(value);
      if (map.containsKey(key)) {
        throw aDuplicate.apply(key);
      }
      map.put(key, value);
    }
    return ImmutableMap.copyOf(map);
  }

  /**
   * @param aValues the values.
   * @param aKey    the key of a value.
   * @param aRepack what a value becomes in the map.
   * @return the repacked values by key, in the collection's order (a later value of a key wins).
   */
  public static <T, K, V> Map<K, V> mapRepacked(Collection<T> aValues, Function<T, K> aKey, Function<T, V> aRepack) {
    Map<K, V> map = new LinkedHashMap<>();
    for (T value : aValues) {
      map.put(aKey.apply(value), aRepack.apply(value));
    }
    return ImmutableMap.copyOf(map);
  }
}
