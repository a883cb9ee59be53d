// Stand-in for the page layer's data provider: where property data is kept.
package com.lanritec.platform.clipboard.dataproviders;

import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

public interface DataProvider {
    ValueType type();

    boolean isEmpty();

    DataProvider copy();

    void clear();

    void accept(DataProviderVisitor aVisitor);

    /** Providers that refuse changes say so; the stand-in's providers all take changes. */
    default boolean isImmutable() {
        return false;
    }
}
