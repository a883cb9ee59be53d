// Stand-in for the page layer's value factory: new scalars, page lists and page data providers.
package com.lanritec.platform.clipboard.factories.internal;

import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.BlobPageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.FlatListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.ListProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.ScalarProvider;
import com.lanritec.pegarules.data.external.clipboard.BlobReaderFactory;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.DesignTimeTreeImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreeImpl;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.internal.ListImpl;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.types.ValueType;

import java.io.IOException;

public final class Values {
    private Values() {
    }

    public static <T> Scalar<T> acquireScalar() {
        return new ScalarImpl<>(new ScalarProvider<>(null), new DesignTimeTreeImpl(""), new RuntimeTreeImpl(new FeatureDataImpl(null)),
                                FeatureFactory.getDefault(), null);
    }

    public static ListInternal<Page> acquirePageList() {
        return new ListImpl<>(new ListProvider<>(ValueType.PAGELIST), new DesignTimeTreeImpl(""),
                              new RuntimeTreeImpl(new FeatureDataImpl(null)), FeatureFactory.getDefault(), null);
    }

    public static PageDataProvider acquireDefaultPageDataProvider() {
        return new MapProvider();
    }

    public static FlatListDataProvider acquireDefaultFlatPageListProvider() {
        return new FlatListDataProvider();
    }

    /** Decodes a page stream made by the clipboard utility's encode. */
    public static PageDataProvider acquirePageDataProvider(BlobReaderFactory aFactory, byte[] aStream) {
        try {
            return new BlobPageDataProvider(aStream);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new InvalidStreamError("not a page stream: " + e);
        }
    }
}
