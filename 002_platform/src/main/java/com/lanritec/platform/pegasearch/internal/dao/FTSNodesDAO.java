package com.lanritec.platform.pegasearch.internal.dao;

import com.lanritec.pegarules.cluster.external.SystemNodesDAO;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.priv.search.nextgen.NodeState;
import com.lanritec.pegarules.priv.search.nextgen.SystemNode;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;

import java.util.Set;

/**
 * Delegates the node level dao calls to SystemNodesDAO.
 *
 */
public class FTSNodesDAO
{
	private static final String VERSION = ModuleVersion.register("$Id: FTSNodesDAO.java 172943 2016-01-28 08:30:18Z JaneDoe $");
	/**
	 * Eager singleton with a private constructor, so get() is the only way to obtain an instance.
	 */
	private static final FTSNodesDAO INSTANCE = new FTSNodesDAO();

	/**
	 * Every method forwards to this shared SystemNodesDAO and casts the thread to IPRThread. A
	 * thread of any other type throws ClassCastException.
	 */
	private static final SystemNodesDAO systemNodesDAO = SystemNodesDAO.get();

	private FTSNodesDAO()
	{
	}

	public static FTSNodesDAO get()
	{
		return INSTANCE;
	}

	public boolean updateLastIndexBuiltDateTime(PRThread thread)
	{
		//updates the last index built time stamp of the current node.
		return systemNodesDAO.updateLastIndexBuiltDateTime((IPRThread) thread);
	}

	public boolean setIndexBuildStatus(boolean status, PRThread thread)
	{
		//updates the status of the current node.
		return systemNodesDAO.setIndexBuildStatus(status, (IPRThread) thread);
	}

	public boolean updateIndexDirectory(String indexDirectory, PRThread thread)
	{
		//updates the index directory of the current node.
		return systemNodesDAO.updateIndexDirectory(indexDirectory, (IPRThread) thread);
	}

	public boolean updateIndexerAddress(String indexerAddress, PRThread thread){
		return systemNodesDAO.updateIndexerAddress(indexerAddress, (IPRThread) thread);
	} 
	
	public boolean updateIndexerState(NodeState indexerState, PRThread thread){
		return systemNodesDAO.updateIndexerState(indexerState, (IPRThread) thread);
	} 
	
	/**
	 * The node must be a SystemNode, or the cast throws ClassCastException.
	 */
	public void updateIndexerDetails(FTSNode node, PRThread thread){
		systemNodesDAO.updateIndexerDetails((SystemNode) node, (IPRThread) thread);
	} 
	
	public void updateIndexDirectoryIfExists(String nodeId, PRThread thread)
	{
		//updates the index directory, if it exists, for the given node.
		systemNodesDAO.updateIndexDirectoryIfExists(nodeId, (IPRThread) thread);
	}

	/**
	 * Returns the set exactly as SystemNodesDAO produces it, without filtering or copying here.
	 */
	public Set<FTSNode> getNodes(PRThread thread)
	{
		//returns all the nodes in the system
		return systemNodesDAO.getNodes((IPRThread) thread);
	}

	public Set<FTSNode> getIndexNodes(PRThread thread)
	{
		//returns the index nodes
		return systemNodesDAO.getIndexNodes((IPRThread) thread);
	}

	public Set<FTSNode> getActiveIndexNodes(PRThread thread)
	{
		//returns the active index nodes.
		return systemNodesDAO.getActiveIndexNodes((IPRThread) thread);
	}
}
