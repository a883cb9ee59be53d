package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;
import com.lanritec.stubs.search.SearchIndexes;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * The cluster's side of an indexing run: the index jobs of the other nodes (in the index log,
 * Log-Cluster-FTSIndex) and this node's disk.
 */
public class IndexExecutorClusterHelper
{
    private static final LogHelper oLog = new LogHelper(IndexExecutorClusterHelper.class);

    private final SearchClusterAdminInternal searchClusterAdmin;
    private final PRDataProviderForModules dataProvider;

    @Inject
    IndexExecutorClusterHelper(SearchClusterAdminInternal searchClusterAdmin, PRDataProviderForModules dataProvider)
    {
        this.searchClusterAdmin = searchClusterAdmin;
        this.dataProvider = dataProvider;
    }

    /** Whether a sync of the index is in progress on some node. */
    boolean isSyncInProgressForIndex(PRThread thread, IndexDetailsHelper indexHelper)
    {
        return !LogClusterTableDAO.get().getIndexingInProgressEntriesForType(thread, indexHelper.getIndexName(), dataProvider, true).isEmpty();
    }

    /** Refuses (IllegalStateException) a re-index when the index directory's disk has less free space than the index holds. */
    void validateNodeUsableSpace(IndexDetailsHelper indexHelper)
    {
        Path directory = SearchIndexes.get().getDirectory();
        long usable = new File(directory.toString()).getUsableSpace();
        long size = sizeOf(directory.resolve(indexHelper.getIndexName().toLowerCase()));
        if (usable < size)
        {
            throw new IllegalStateException(String.format("Insufficient free disk space to re-index '%s': available %d bytes, required %d bytes",
                    indexHelper.getIndexName(), usable, size));
        }
    }

    /** Asks each other node that runs an index job of the index to cancel it. */
    void checkRemoteNodeAndCancel(PRThread thread, IndexDetailsHelper indexHelper, boolean isSync)
    {
        String currentNodeId = thread.getNodePage().getString("pxSystemNodeID");
        for (StringMap entry : LogClusterTableDAO.get().getIndexingInProgressEntriesForType(thread, indexHelper.getIndexName(), dataProvider, isSync))
        {
            String nodeId = entry.getString("pyNodeId");
            if (nodeId == null || nodeId.equalsIgnoreCase(currentNodeId))
            {
                continue;
            }
            try
            {
                searchClusterAdmin.remoteReIndexingCancelRequest(nodeId, indexHelper.getBaseClassName(), indexHelper.getIndexerType(), isSync);
            }
            catch (FTSClusterRequestFailedException e)
            {
                oLog.error(e, "Unable to cancel the index job of index '%s' on node '%s'", indexHelper.getIndexName(), nodeId);
            }
        }
    }

    /** The bytes of the files under the directory (0: no such directory). */
    static long sizeOf(Path aDirectory)
    {
        if (!Files.isDirectory(aDirectory))
        {
            return 0;
        }
        try (Stream<Path> files = Files.walk(aDirectory))
        {
            return files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
