package com.lanritec.platform.pegasearch.clustermanager;

import com.lanritec.pegarules.priv.search.nextgen.FTSNode;

import java.util.Collection;

/**
 * The search cluster's nodes as the system records them.
 */
public interface SearchClusterAdmin
{
    Collection<FTSNode> getIndexNodes();
}
