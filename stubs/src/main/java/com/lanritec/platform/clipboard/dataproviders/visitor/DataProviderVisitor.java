// Stand-in for the page layer's data provider visitor: called once per entry, by name or element index.
package com.lanritec.platform.clipboard.dataproviders.visitor;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;

@FunctionalInterface
public interface DataProviderVisitor {
    void visit(String aKey, DataProvider aValue);
}
