package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings this node's search node starts with: its id, whether it holds data (an index host node) and
 * its index directory.
 */
public class SearchNodeSettings
{
    /** The search node's settings (node.id, node.data, path.data) for the node. */
    public Map<String, String> prepareSettings(FTSNode node, PRThread thread)
    {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("node.id", node.getSysNodeID());
        settings.put("node.data", String.valueOf(node.isIndexNode()));
        if (node.getIndexDirectory() != null)
        {
            settings.put("path.data", node.getIndexDirectory());
        }
        return settings;
    }

    public FTSNodesDAO getFTSNodesDAO()
    {
        return FTSNodesDAO.get();
    }
}
