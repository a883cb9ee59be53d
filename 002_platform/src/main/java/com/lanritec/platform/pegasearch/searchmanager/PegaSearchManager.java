/*
 * Declares the engine-wide full-text search entry as an interface only. Its nine life-cycle and
 * node methods, from the two initializeFTS overloads through removeIndexNode, have the same
 * signatures as PegaSearchProvider's. Around them it adds the index helper, the indexer agents by
 * IndexerAgentType, the conflict checker, the bulk indexer, the settings, the class caches and the
 * list of classes with a dedicated index.
 */
package com.lanritec.platform.pegasearch.searchmanager;

import com.lanritec.pegarules.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.pegarules.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.pegarules.priv.search.nextgen.IndexerAgentType;
import com.lanritec.pegarules.priv.search.nextgen.NodeSettings;
import com.lanritec.pegarules.priv.search.nextgen.Options;
import com.lanritec.pegarules.priv.search.nextgen.SettingsAPI;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.search.external.CheckConflicts;
import com.lanritec.pegarules.search.external.IndexerAgent;

import java.util.List;
import java.util.Map;

/**
 * The engine's entry to full-text search: the search node's life cycle, the index host nodes, the caches and
 * the search's helpers.
 */
public interface PegaSearchManager
{
    IndexHelperAPI getIndexHelper();

    IndexerAgent getIndexerAgent(IndexerAgentType type);

    CheckConflicts getCheckConflicts();

    /**
     * Both cache methods take the thread, whether the change is a delete, and the affected class
     * name.
     */
    void removeFromCache(PRThread thread, boolean isDelete, String className);

    void updateRelevantCache(PRThread thread, boolean isDelete, String className);

    void reloadDataModelCache();

    BulkIndexUpdateAPI getBulkIndexer(int size);

    SettingsAPI getSettings();

    /**
     * Two overloads start the search node, and two re-initialize it from either Options or
     * NodeSettings.
     */
    void initializeFTS();

    void initializeFTS(boolean aIsEmbedded);

    void reinitializeFTS(Options aOptions);

    void reinitializeFTS(NodeSettings aSettings);

    void shutdownFTS();

    void updateNumOfReplicas(PRThread thread);

    void configureNode(String nodeId, NodeSettings settings);

    void configureNodes(Map<String, NodeSettings> entries);

    void removeIndexNode(String nodeId);

    List<String> getClassesHavingDedicatedIndex();
}
