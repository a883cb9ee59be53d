// Stand-in for the page layer's function that makes a missing child provider.
package com.lanritec.platform.clipboard.functions;

@FunctionalInterface
public interface ComputeDataProviderFunction<P, R, K> {
    R compute(P aParent, K aKey);
}
