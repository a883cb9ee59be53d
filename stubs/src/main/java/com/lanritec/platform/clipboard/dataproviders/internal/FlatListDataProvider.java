// Stand-in for the page layer's flat page-list data provider: array-backed like ListProvider.
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.List;

public class FlatListDataProvider extends ListProvider<PageDataProvider> {
    private static final long serialVersionUID = 1L;

    public FlatListDataProvider() {
        super(ValueType.PAGELIST);
    }

    /** Replaces the pages with one per row, each holding the row's values under the mapped columns. */
    public void adoptToFlatDataSource(List<String> aColumnNames, List<List<Object>> aRows, List<String> aColumns, boolean aClear) {
        if (aClear) {
            clear();
        }
        for (List<Object> row : aRows) {
            MapProvider page = new MapProvider();
            for (int i = 0; i < aColumnNames.size(); i++) {
                if (aColumns.contains(aColumnNames.get(i))) {
                    page.putScalarValue(aColumnNames.get(i), row.get(i));
                }
            }
            add(page);
        }
    }
}
