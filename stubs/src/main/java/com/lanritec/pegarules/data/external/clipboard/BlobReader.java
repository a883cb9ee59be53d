// Stand-in for the engine's index-based reader over encoded page bytes.
package com.lanritec.pegarules.data.external.clipboard;

import java.util.Iterator;

public interface BlobReader {
    int pageListSize(int propertyIndex);
    int scalarListSize(int propertyIndex);
    int pageSize(int propertyIndex);
    byte[] getBytes();
    int getPropertyIndex(int parent, String propName);
    char getMode(int parent, String propName);
    Object getScalarValue(int parent, String propName);
    String getScalarListValue(int parent, int index);
    Object getScalarValue(int propertyIndex);
    Object getScalarListValue(int scalarListElementValueIndex);
    Iterator<String> pageIterator(int propertyIndex);
    int getPropertyEntryIndex(int parentIndex, String propertyName);
    int getPropertyValueIndex(int propertyEntryIndex);
    int getScalarListEntryIndex(int propertyIndex, int elementIndex);
    int getPageListElementEntryIndex(int propertyIndex, int elementIndex);
    int getPageListElementValueIndex(int elementEntryIndex);
}
