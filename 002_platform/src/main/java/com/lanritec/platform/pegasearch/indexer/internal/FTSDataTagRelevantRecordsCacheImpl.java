package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Caches the relevant records (Data-Tag-RelevantRecord) that apply to each class, inherited ones included, as
 * FTSDataTagRelevantRecordsRequestor resolves them: the maps of ContextClass, RecordId and
 * AllowCaseInsensitivity by class name.
 */
@Singleton
public class FTSDataTagRelevantRecordsCacheImpl
{
    private final FTSDataTagRelevantRecordsRequestor requestor;
    private final Map<String, List<StringMap>> recordsByClass = new ConcurrentHashMap<>();

    @Inject
    FTSDataTagRelevantRecordsCacheImpl(Provider<PRDataProviderForModules> dataProvider)
    {
        requestor = new FTSDataTagRelevantRecordsRequestor(dataProvider::get, ThreadContainer::get);
    }

    /** Fills the cache anew with the relevant records of every class. */
    public void initializeDataTagRelavantCache()
    {
        recordsByClass.clear();
        for (StringMap record : requestor.apply("", null))
        {
            recordsByClass.computeIfAbsent(record.getString("ContextClass"), name -> new ArrayList<>()).add(record);
        }
    }

    /** Reads the class's relevant records again (a deleted class's are dropped). */
    public void updateCache(PRThread thread, boolean isDelete, String className)
    {
        recordsByClass.remove(className);
        if (!isDelete)
        {
            List<StringMap> records = requestor.apply(className, null);
            if (!records.isEmpty())
            {
                recordsByClass.put(className, records);
            }
        }
    }
}
