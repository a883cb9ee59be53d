package com.lanritec.platform.pegasearch.internal.util;

import com.lanritec.pegarules.exec.external.basic.config.Settings;

import java.io.File;

/**
 * Where the node keeps its search indexes.
 */
public final class IndexDirectoryUtils
{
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
}
