/*
 * Drains a queue of conflict-check requests and keeps the index mapping status of custom search
 * property pages in step with the property conflicts currently in the system. execute checks the
 * node status and the search service setting before it opens a queue iterator. processEntries then
 * reads the class of each queued entry and widens that set to related classes that have a
 * dedicated index. Each class is marked as requiring a conflict check or as up to date, and one
 * commit follows the loop. Every clipboard and database access goes through the PRThread returned
 * by getPRThread.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.Iterators;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.ConflictingPropertyInfo;
import com.lanritec.pegarules.priv.search.nextgen.FTSConflictsCheckFailedException;
import com.lanritec.pegarules.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRQueueIterator;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.search.external.CheckConflicts;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexAdminHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.inject.Inject;

/**
 * Injected with its collaborators and holds no per-run state, so each call to execute works only
 * on what it reads from the queue and the database at that moment.
 */
public class CheckConflictsImpl implements CheckConflicts
{
    private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.CheckConflictsImpl");
    private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.Indexer.CheckConflicts.CallStack");
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private IndexAdminHelper indexAdminHelper;
    private FTSSettings ftsSettings;
    private FTSDataModelCacheImpl dataCache;

    /**
     * Property on the pxProcess page whose value "Unknown" makes execute return without touching
     * the queue.
     */
    private static final String SYSTEMNODESTATUS = "pxSystemNodeStatus";
    private static final String WORKKEY = "pxWorkKey";
    private static final String WORKCLASS = "pxWorkClass";
    private static final String UNKNOWN = "Unknown";
    /**
     * The queue class and agent name together select which queue entries lightWeightIterator
     * returns.
     */
    private static final String QUEUE_CLASS = "System-Queue-FTSConflictsHandler";
    private static final String QUEUE_AGENT = "Pega-SearchEngine:FTSConflictsHandler";

    @Inject
    public CheckConflictsImpl(IndexAdminHelper indexAdminHelper, FTSSettings ftsSettings, FTSDataModelCacheImpl dataCache)
    {
        this.indexAdminHelper = indexAdminHelper;
        this.ftsSettings = ftsSettings;
        this.dataCache = dataCache;
    }

    @Override
    public void execute() {
        if (oLogCallStack.isDebugEnabled()) {
            oLogCallStack.debug("CallStack: CheckConflictsImpl.execute() called");
        }
        PRThread thread = getPRThread();
        ClipboardPage pProcess = thread.getPublicAPI().findPage("pxProcess");
        // The queue is processed only when both conditions hold: the node status is known
        // (compared case-insensitively) and the search service is disabled. Otherwise the method
        // returns without side effects.
        if(!UNKNOWN.equalsIgnoreCase(pProcess.getProperty(SYSTEMNODESTATUS).getStringValue()) && !ftsSettings.isSearchServiceEnabled())
        {
            StringMap options = new HashStringMap();
            // The options map is handed to lightWeightIterator with its "Remove" key set to
            // "true".
            options.putString("Remove", "true");

            PRQueueIterator queueIter = null;
            try {
                queueIter = thread.getQueueManager().lightWeightIterator(QUEUE_CLASS, QUEUE_AGENT, options);
            } catch(DatabaseException de) {
                oLog.error("Failed to get a queue iterator", new Object[]{de.getMessage()});
                // A failure to open the iterator is logged and rethrown as the checker's own
                // exception, so no entries are read.
                throw new FTSConflictsCheckFailedException("Conflicts checker encountered an error. Contact your PegaRULES and database administrators immediately.", de);
            }

            // A null iterator is treated as "nothing to do" rather than as an error.
            if(queueIter != null) {
                processEntries(queueIter);
            }
        }
    }

    private void processEntries(PRQueueIterator queueIter) {
        if (oLogCallStack.isDebugEnabled()) {
            oLogCallStack.debug("CallStack: CheckConflictsImpl.processEntries(PRQueueIterator) called");
        }

        Set<String> queuedClasses = new HashSet<>();
        // A failed next() is turned into null by getNextClipboardPage, so a read error ends the
        // loop early instead of aborting. The entries already collected are still processed.
        for (ClipboardPage cbpRow = queueIter.first(); cbpRow != null; cbpRow = getNextClipboardPage(queueIter)) {
            String sInsKey = cbpRow.getString(".pxWorkKey");
            String sInsClass = getsInsClass(cbpRow, sInsKey);
            // The set collapses duplicates, so many queued entries for one class lead to a single
            // check of that class.
            queuedClasses.add(sInsClass);
        }
        if (oLog.isDebugEnabled()) {
            oLog.debug("Processing classes form queue: %s", new Object[]{queuedClasses.toString()});
        }
        Set<String> classesToCheck = fetchClassesToConflictCheck(queuedClasses);
        if (oLog.isDebugEnabled()) {
            oLog.debug("Checking classes for conflicts: %s", new Object[]{classesToCheck.toString()});
        }

        try {
            for (String className : classesToCheck) {

                ClipboardPage customSearchProperties = getCustomSearchPropertiesInstanceForClass(className);

                // With status not yet "requires check" and a conflict found, the class is flagged.
                // With status "requires check" and no conflict left, it is reset to up to date.
                // Both other combinations leave the page unchanged. Short-circuiting means
                // hasConflict is evaluated only when the status test passes.
                if (!isConflictChecked(customSearchProperties) && hasConflict(className)) {
                    markCSPWithIndexHealth(className, customSearchProperties, SearchIndexStatus.IndexHealth.INDEX_REQUIRESCHECKFORCONFLICTS);
                } else if (isConflictChecked(customSearchProperties) && !hasConflict(className)) {
                    markCSPWithIndexHealth(className, customSearchProperties, SearchIndexStatus.IndexHealth.INDEX_UPTODATE);
                } else if (oLog.isTraceEnabled()) {
                    oLog.trace("Skipping CSP of class '%s'", new Object[]{className});
                }
            }
            if (oLog.isDebugEnabled()) {
                oLog.debug("Saving changes to db");
            }
            // The status changes were saved as deferred, and this single commit writes them. It
            // still runs when the queue was empty and no page changed.
            getPRThread().getDatabase().commit();
        } catch (DatabaseException e) {
            // A database error from a deferred save or from the commit ends the run unchecked,
            // with no further classes processed.
            throw new RuntimeException("Error in saving Data-CustomProperties-Search instances", e);
        }
    }

    /**
     * Returns the queued classes plus every ancestor and descendant of each, keeping only those
     * whose custom search properties mark a dedicated index. For example, queued A with ancestor B
     * and descendant C, where only A and C have pyDedicatedIndex true, yields {A, C}.
     */
    private Set<String> fetchClassesToConflictCheck(Set<String> queuedClasses)
    {
        if (oLogCallStack.isDebugEnabled()) {
            oLogCallStack.debug("CallStack: CheckConflictsImpl.getClassesToConflictCheck(%s) called", new Object[]{queuedClasses.toString()});
        }
        HashSet<String> successionClassesWithDedicatedIndex = new HashSet<>();

        for (String className : queuedClasses)
        {
            // The queued class goes through the same dedicated-index filter as its relatives, so a
            // queued class without one is dropped.
            addClassWithDedicatedIndex(successionClassesWithDedicatedIndex, className);

            ClassDefinition classDefinition;
            try {
                classDefinition = getPRThread().getDatabase().getClassDef(className);
            } catch (DatabaseException e) {
                // An unreadable class definition aborts the whole run before any status change is
                // committed.
                throw new RuntimeException("Error in reading the class definition of " + className, e);
            }
            Iterators.concat(classDefinition.getAncestorIter(), classDefinition.getDescendantIter())
                    .forEachRemaining(e -> addClassWithDedicatedIndex(successionClassesWithDedicatedIndex, ((ClassDefinition) e).getName()));
        }

        return successionClassesWithDedicatedIndex;
    }

    private void addClassWithDedicatedIndex(Set<String> successionClassesWithDedicatedIndex, String className)
    {
        if (oLogCallStack.isDebugEnabled()) {
            oLogCallStack.debug("CallStack: CheckConflictsImpl.getClassesToConflictCheck(%s, %s) called", new Object[]{successionClassesWithDedicatedIndex.toString(), className});
        }
        ClipboardPage modelPage = getCustomSearchPropertiesInstanceForClass(className);

        if (hasDedicatedIndex(modelPage)) {
            successionClassesWithDedicatedIndex.add(className);
        }
    }

    /**
     * A class counts as having a dedicated index only when its properties page exists and
     * pyDedicatedIndex reads as true. A null page means false.
     */
    private boolean hasDedicatedIndex(ClipboardPage modelPage)
    {
        return modelPage != null && StringUtils.interpretBoolean(modelPage.getString("pyDedicatedIndex"));
    }

    private boolean isConflictChecked(ClipboardPage modelPage)
    {
        // True exactly when pzIndexMappingStatus already holds the "requires check for conflicts"
        // value. Any other value, including an empty one, gives false.
        return SearchIndexStatus.IndexHealth.INDEX_REQUIRESCHECKFORCONFLICTS.asString().equals(modelPage.getString("pzIndexMappingStatus"));
    }

    private boolean hasConflict(String className)
    {
        // Looks at every conflicting property the helper reports for the class. It is true if any
        // of them applies to this exact class name, so conflicts that apply only to other classes
        // in the result do not count.
        return indexAdminHelper.getListOfConflictingPropertiesInSystem(className)
                .entries().stream()
                .map(Map.Entry::getValue)
                .map(ConflictingPropertyInfo::getAppliesToClass)
                .anyMatch(classWithConflict -> classWithConflict.equals(className));
    }

    /**
     * Package-visible lookup of the class's custom search properties page through IndexAdminUtils,
     * sharing the injected data model cache and FTS settings.
     */
    ClipboardPage getCustomSearchPropertiesInstanceForClass(String className)
    {
        return IndexAdminUtils
                .getCustomSearchPropertiesInstanceForClass(className, getPRThread(), dataCache, null, true, ftsSettings);
    }

    private void markCSPWithIndexHealth(String className, ClipboardPage customSearchProperties, SearchIndexStatus.IndexHealth indexHealth)
            throws DatabaseException
    {
        if (oLog.isTraceEnabled()) {
            oLog.trace("Marking CSP of class '%s' as '%s'", new Object[]{className, indexHealth.asString()});
        }
        // The status is written on the page first and then saved deferred. Nothing reaches the
        // database until the commit in processEntries.
        customSearchProperties.putString("pzIndexMappingStatus", indexHealth.asString());
        getPRThread().getDatabase().saveDeferred(customSearchProperties, false, false, true);
    }

    private String getsInsClass(ClipboardPage cbpRow, String sInsKey) {
        if (oLogCallStack.isTraceEnabled()) {
            oLogCallStack.trace("CallStack: CheckConflictsImpl.getsInsClass(ClipboardPage, %s) called", new Object[]{sInsKey});
        }

        String sInsClass = cbpRow.getString(".pxWorkClass");
        // Without a stored class, take the first token of the work key
        if(sInsClass.isEmpty()) {
            sInsClass = new StringTokenizer(sInsKey).nextToken();
        }

        return sInsClass;
    }

    private ClipboardPage getNextClipboardPage(PRQueueIterator queueIter) {
        if (oLogCallStack.isTraceEnabled()) {
            oLogCallStack.trace("CallStack: CheckConflictsImpl.getNextClipboardPage(PRQueueIterator) called");
        }

        ClipboardPage cbpRow;
        try {
            // Any exception from next(), not only a database one, is caught here. It is logged and
            // mapped to null, which the caller's loop reads as the end of the queue.
            cbpRow = (ClipboardPage)queueIter.next();
        } catch(Exception ex) {
            oLog.error("Failed to retrieve the next entry in the queue: ", new Object[]{ex.getMessage()});
            oLog.debug("Error on retrieving the next queue entry.", ex);
            cbpRow = null;
        }

        return cbpRow;
    }

    /**
     * Package-visible so every database and clipboard call in this class resolves the PRThread
     * bound to the current thread through ThreadContainer.
     */
    PRThread getPRThread()
    {
        return ThreadContainer.get();
    }
}
