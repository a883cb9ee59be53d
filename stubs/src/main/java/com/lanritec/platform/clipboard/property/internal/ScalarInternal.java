// Stand-in for the page layer's internal scalar view.
package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.property.Scalar;

public interface ScalarInternal<T> extends Scalar<T>, PropertyInternal<T> {
    @Override
    ScalarDataProvider<T> getDataProvider();

    ScalarDataProvider<T> getCompositeDataProvider();
}
