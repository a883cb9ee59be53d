package com.lanritec.platform.pegasearch.internal.util;

import com.lanritec.pegarules.exec.external.basic.config.Settings;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where the node keeps its search indexes.
 */
public final class IndexDirectoryUtils
{
    private static final LogHelper oLog = new LogHelper(IndexDirectoryUtils.class);

    private IndexDirectoryUtils()
    {
    }

    /**
     * The node setting search/indexDirectory; when unset, the folder PegaSearchIndex in the temporary directory.
     */
    public static String getDefaultIndexDirectory(Settings settings)
    {
        return settings.getString("search", "indexDirectory",
                System.getProperty("java.io.tmpdir") + File.separator + "PegaSearchIndex");
    }

    /** The name of the file that marks an index directory as a node's. */
    private static final String NODE_LOCK_FILE = "node.lock";

    /** The index directory given to the node explicitly (-Dindex.directory); null when none is given. */
    public static String getExplicitIndexDirectory()
    {
        return System.getProperty("index.directory");
    }

    /** Whether the explicit index directory is given and is (or can be made) a writable directory. */
    public static boolean isExplicitIndexDirectoryAccessible(String nodeId, String explicitIndexDirectory)
    {
        if (explicitIndexDirectory == null || explicitIndexDirectory.isEmpty())
        {
            return false;
        }
        File directory = new File(explicitIndexDirectory);
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    /** The index directory of a node that bootstraps: the explicit one when it is accessible, else the node setting's. */
    public static String getBootstrapIndexDirectory(SearchConfig searchConfig, Settings settings, boolean isExplicitIndexDirectoryAccessible)
    {
        return isExplicitIndexDirectoryAccessible ? getExplicitIndexDirectory() : getDefaultIndexDirectory(settings);
    }

    /**
     * Marks the node's index directory as the node's with a lock file holding its id; a directory marked by
     * another node is reported, and the node's record keeps the directory.
     */
    public static void processNodeLockFile(PRThread thread, FTSNode node, FTSNodesDAO nodesDAO)
    {
        File directory = new File(node.getIndexDirectory());
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            oLog.error("Cannot create the index directory '%s' of node '%s'", node.getIndexDirectory(), node.getSysNodeID());
            return;
        }
        Path lockFile = directory.toPath().resolve(NODE_LOCK_FILE);
        try
        {
            if (Files.exists(lockFile))
            {
                String owner = new String(Files.readAllBytes(lockFile), StandardCharsets.UTF_8).trim();
                if (!owner.equalsIgnoreCase(node.getSysNodeID()))
                {
                    oLog.warnForced("Index directory '%s' was used by node '%s'; node '%s' takes it over", node.getIndexDirectory(), owner,
                            node.getSysNodeID());
                }
            }
            Files.write(lockFile, node.getSysNodeID().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            oLog.error(e, "Cannot write the lock file of index directory '%s'", node.getIndexDirectory());
        }
        nodesDAO.updateIndexDirectory(node.getIndexDirectory(), thread);
    }

    /** The directory of the search's key and trust stores (node setting search/keyStoreDirectory). */
    public static String getKeyTrustStoreDirectory(Settings settings)
    {
        return settings.getString("search", "keyStoreDirectory",
                System.getProperty("java.io.tmpdir") + File.separator + "PegaSearchKeyStore");
    }

    /** Whether the directory holds no file (a missing directory is empty). */
    public static boolean isDirectoryEmpty(String directory)
    {
        String[] files = new File(directory).list();
        return files == null || files.length == 0;
    }
}
