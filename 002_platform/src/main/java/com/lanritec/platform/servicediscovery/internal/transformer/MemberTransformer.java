package com.lanritec.platform.servicediscovery.internal.transformer;

import java.util.Collection;

/**
 * Turns what another part knows of a service into discovery members.
 */
public interface MemberTransformer<S, T> {
    Collection<T> transform(Collection<S> aSources);

    T transform(S aSource);
}
