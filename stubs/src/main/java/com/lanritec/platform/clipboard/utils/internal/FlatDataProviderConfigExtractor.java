// Stand-in for the page layer's reader of the column set that a virtual page list is adopted with.
package com.lanritec.platform.clipboard.utils.internal;

import com.lanritec.pegarules.data.external.access.VirtualPageList;
import com.lanritec.pegarules.data.external.clipboard.PropertyReferencePool;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;

import java.util.List;

public class FlatDataProviderConfigExtractor {
    public FlatDataProviderConfigExtractor(FeatureFactory aFactory, PropertyReferencePool.StaticI aPool) {
    }

    /** The columns of the container become the properties of the list's pages. */
    public FlatDataProviderConfig extractor(ClipboardProperty aList, VirtualPageList aContainer) {
        return new FlatDataProviderConfig(aContainer.getColumnNames());
    }

    public static class FlatDataProviderConfig {
        private final List<String> columns;

        FlatDataProviderConfig(List<String> aColumns) {
            columns = aColumns;
        }

        public List<String> getColumns() {
            return columns;
        }
    }
}
