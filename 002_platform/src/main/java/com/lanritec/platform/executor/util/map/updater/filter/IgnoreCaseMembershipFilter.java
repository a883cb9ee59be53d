/*
 * Tests a value by extracting a name and comparing it, ignoring case, with the supplied names.
 */
package com.lanritec.platform.executor.util.map.updater.filter;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Selects what the extractor turns into one of the given names, ignoring case.
 */
public class IgnoreCaseMembershipFilter<T> implements Predicate<T> {
    private final Function<T, String> extractor;
    /**
     * The supplier is called on every test, so changes to the names take effect at once.
     */
    private final Supplier<? extends Collection<String>> names;

    public IgnoreCaseMembershipFilter(Function<T, String> aExtractor, Supplier<? extends Collection<String>> aNames) {
        extractor = aExtractor;
        names = aNames;
    }

    @Override
    public boolean test(T aValue) {
        String name = extractor.apply(aValue);
        // A null name never matches; "Node1" matches "NODE1".
        return name != null && names.get().stream().anyMatch(name::equalsIgnoreCase);
    }
}
