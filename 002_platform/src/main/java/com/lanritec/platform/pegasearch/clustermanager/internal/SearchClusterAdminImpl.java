/*
 * Administers the search cluster: reads node lists through a DAO, decides whether a node is
 * offline, adjusts the master-eligible node count under a database lock, and sends cancel-reindex,
 * usable-space and replica-count jobs to one remote node at a time. Each remote call goes through
 * executeOnNode, which maps a node ID to a cluster UUID through service discovery, hands the job
 * to the remote executor for that single member and blocks on the returned future. The current
 * PRThread and the FTSNodesDAO are fetched through suppliers on every use, and the test
 * constructor can replace those suppliers.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.session.Job;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMemberUtility;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.cluster.predicate.MemberByNamePredicate;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.FTSRemoteRequest;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.FTSRemoteResponse;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeCancelReindexingJob;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeCancelReindexingRequest;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeCancelReindexingResponse;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeUsableSpaceJob;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeUsableSpaceRequest;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeUsableSpaceResponse;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.UpdateReplicaCountJob;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.UpdateReplicaCountResponse;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.search.searchmanager.SearchManager;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Administers the search cluster: queries search nodes and runs jobs on remote nodes.
 */
public class SearchClusterAdminImpl implements SearchClusterAdminInternal {
    private static final String VERSION = ModuleVersion.register("$Id: FTSClusterAdmin.java 207693 2016-08-11 23:17:59Z SampleUser $");

    /**
     * Operational messages go to oLog, while oLogCallStack only traces entry into the public
     * methods; each call is guarded by isDebugEnabled, so it is skipped when that level is off.
     */
    private static final LogHelper oLog = new LogHelper("PegaSearch.ClusterManager.SearchClusterAdminImpl");
    private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.ClusterManager.CallStack");

    private ClusterManager clusterManager;
    private SearchManager searchManager;
    private ClusterRemoteExecutor remoteExecutor;
    private FTSSettings ftsSettings;
    /**
     * Used to find cluster members registered under the service name "pega", either by node name
     * or by UUID.
     */
    private ServiceDiscovery<ClusterMember> serviceDiscovery;

    // Suppliers delay retrieval of the PRThread and the FTSNodesDAO until they are needed
    private final Supplier<PRThread> threadSupplier;
    private final Supplier<FTSNodesDAO> ftsNodesDAOSupplier;

    /**
     * Delegates with ThreadContainer::get and FTSNodesDAO::get, so the thread and the DAO are
     * resolved each time a method needs them rather than once at construction.
     */
    @Inject
    public SearchClusterAdminImpl(SearchManager searchManager,
                                  FTSSettings ftsSettings,
                                  ClusterManager clusterManager,
                                  ClusterRemoteExecutor remoteExecutor,
                                  ServiceDiscovery serviceDiscovery) {
        this(searchManager, ftsSettings, clusterManager, remoteExecutor, serviceDiscovery, ThreadContainer::get, FTSNodesDAO::get);
    }

    /**
     * Lets tests inject their own suppliers, so no real PRThread or DAO is needed.
     */
    @VisibleForTesting
    public SearchClusterAdminImpl(SearchManager searchManager,
                                  FTSSettings ftsSettings,
                                  ClusterManager clusterManager,
                                  ClusterRemoteExecutor remoteExecutor,
                                  ServiceDiscovery serviceDiscovery,
                                  Supplier<PRThread> threadSupplier,
                                  Supplier<FTSNodesDAO> ftsNodesDAOSupplier) {
        this.searchManager = searchManager;
        this.clusterManager = clusterManager;
        this.remoteExecutor = remoteExecutor;
        this.ftsSettings = ftsSettings;
        this.serviceDiscovery = serviceDiscovery;
        this.threadSupplier = threadSupplier;
        this.ftsNodesDAOSupplier = ftsNodesDAOSupplier;
    }

    @Override
    public String getClusterName() {
        // Read from the cluster config on every call, so nothing is cached here.
        return clusterManager.getClusterConfig().getClusterName();
    }

    @Override
    public void updateCountOfMasterEligibleNodes(int difference, PRThread thread) {
        if(oLogCallStack.isDebugEnabled()){
            oLogCallStack.debug("CallStack: SearchClusterAdmin.updateCountOfMasterEligibleNodes(difference = '%d', PRThread) called", difference);
        }

        Database db = thread.getDatabase();
        FTSSettings settings = ftsSettings;

        // With auto-assign turned off, the method returns before any lock is taken or any setting
        // is changed.
        if (!settings.isAutoAssignMinimumMasterNodes()) {
            return;
        }

        int minimumMasterNodes = settings.getMinimumMasterNodes();

        boolean gotLock;

        try {
            // Only a return value of 1 counts as holding the lock; for any other value the update
            // is skipped silently, with no log.
            gotLock = db.getLockManager().acquireLock("GlobalIndexingLock", false, new HashStringMap()) == 1;
            if (gotLock) {
                try {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("FTS: Updating count of master eligible nodes; minimum master nodes = %d, difference = %d", minimumMasterNodes, difference);
                    }
                    // The configured minimum and the caller's difference are both passed on; the
                    // search manager works out the new setting.
                    searchManager.updateCountOfMasterEligibleNodes(difference, minimumMasterNodes);
                } catch (IllegalArgumentException iae) {
                    // A rejected value is logged and swallowed, so the caller is never told that
                    // the update failed.
                    oLog.warnForced("Failed to set setting for minimum_master_nodes with value " + minimumMasterNodes + " Reason: " + iae.getMessage());
                } finally {
                    // The unlock sits in finally, so the lock is released even when the update
                    // throws; it runs only on the branch where the lock was acquired.
                    db.getLockManager().unlock("GlobalIndexingLock", false);
                }
            }
        } catch (DatabaseException ex) {
            // Covers failures from both acquiring and releasing the lock; they are logged and not
            // rethrown.
            oLog.error("Failed when trying to acquire lock to set master node setting.", ex);
        }
    }



    @Override
    public Collection<FTSNode> getIndexNodes() {
        if(oLogCallStack.isDebugEnabled()){
            oLogCallStack.debug("CallStack: SearchClusterAdmin.getIndexNodes() called");
        }

        PRThread thread = getPRThread();
        // Returns only index nodes, whereas getNodes returns every node the DAO knows.
        return getFTSNodesDAO().getIndexNodes(thread);
    }

    @Override
    public boolean isNodeOffline(FTSNode node) {
        if(oLogCallStack.isDebugEnabled()){
            oLogCallStack.debug("CallStack: SearchClusterAdmin.isNodeOffline(FTSNode = '%s') called", node.getId());
        }

        // Example: a node whose run state is "stopped" is offline at once, without asking the
        // search cluster. Any other state, including null, falls through to the membership check.
        if (PegaNode.RunState.shuttingDown.toString().equals(node.getRunState()) ||
                PegaNode.RunState.stopped.toString().equals(node.getRunState())) {
            return true;
        } else if (searchManager.isReady(true)) {
            List<String> nodeIdList = searchManager.getNodeIdsFromSearchCluster();
            return !nodeIdList.contains(node.getSysNodeID());
        }

        return false;
    }

    @Override
    public void remoteReIndexingCancelRequest(String nodeId, String baseClassName, IndexType indexType, boolean isSync) throws FTSClusterRequestFailedException {
        if(oLogCallStack.isDebugEnabled()){
            oLogCallStack.debug("CallStack: SearchClusterAdmin.remoteReIndexingCancelRequest(nodeId = '%s', baseClassName = '%s', indexType = '%s', isSync = %b) called", nodeId, baseClassName, indexType, isSync);
        }

        // The isSync flag is carried in the request; in this method it only changes the wording of
        // the debug message.
        NodeCancelReindexingRequest nodeCancelReIndexingRequest = new NodeCancelReindexingRequest(nodeId, baseClassName, indexType, isSync);
        NodeCancelReindexingResponse response;
        String message = "";

        // The current host ID is read from the node page only to build the debug message, so the
        // lookup is skipped when debug logging is off.
        if (oLog.isDebugEnabled()) {
            PRThread thread = getPRThread();
            ClipboardPage processPage = thread.getNodePage();
            String currentHostId = processPage.getString("pxSystemNodeID");
            if (!isSync) {
                oLog.debug("remoteReIndexingCancelRequest() is initiated on node [%s] from node [%s]", nodeId, currentHostId);
            } else {
                oLog.debug("remoteSyncCancelRequest() is initiated on node [%s] from node [%s]", nodeId, currentHostId);
            }
        }

        // Throws when the node cannot be resolved or the job fails; returns null when the executor
        // supplies no future.
        response = (NodeCancelReindexingResponse) executeOnNode(nodeCancelReIndexingRequest, nodeId, NodeCancelReindexingJob.class);
        if (response != null) {
            message = response.getErrorMessage();
        }

        // Only an exact "Success" passes. A null response leaves the message empty, and a null
        // error message also fails the check; both throw.
        if (!"Success".equals(message)) {
            throw new FTSClusterRequestFailedException("Error in ReIndexing/Sync CancelRequest. Reason :" + message);
        }

    }

    private UUID getClusterID(String aNodeId) {

        // Searches the members registered under "pega" for one matching aNodeId by name; returns
        // null when none matches, which executeOnNode turns into an exception.
        ClusterMember clusterMember = findMember(serviceDiscovery.getMembersByServiceName("pega"),
                new MemberByNamePredicate(aNodeId));

        if (null != clusterMember) {
            return clusterMember.getUUID();
        }

        return null;
    }

    private FTSRemoteResponse executeOnNode(FTSRemoteRequest request, String nodeId, Class jobClass) {
        UUID clusterID;
        // The node ID is resolved to a cluster UUID first, because the remote executor addresses
        // members and not node IDs.
        clusterID = getClusterID(nodeId);

        FTSRemoteResponse res = null;
        if (clusterID != null) {

            ListenableFuture<FTSRemoteResponse> future = executeJobOnNode(jobClass, request, clusterID);

            try {
                if (future != null) {
                    // Blocks the calling thread until the remote job finishes. An interrupt or a
                    // job failure is rethrown as FTSClusterRequestFailedException with the
                    // underlying cause attached.
                    res = future.get();
                }
            } catch (InterruptedException | ExecutionException e) {
                throw new FTSClusterRequestFailedException("Remote job execution to get free disk space failed. Reason:", e.getCause());
            }

        } else {
            throw new FTSClusterRequestFailedException(String.format("Skipping the operation on node %s because remote job cannot be executed on it. Please verify node id again", nodeId));
        }
        // Null only when the executor returned no future for the member; every other failure path
        // throws.
        return res;
    }


    // Execute a job on a node in the cluster.
    private <P extends Serializable, R extends Serializable> ListenableFuture<R> executeJobOnNode(Class<? extends Job<P, R>> jobClass, P jobData, UUID node) {

        // The set holds just the one member found by UUID, so the job is sent to exactly that
        // node.
        Collection<ClusterMember> nodeList = new HashSet<>();
        ClusterMember member = serviceDiscovery.getMemberByUUIDAndServiceName(node, "pega");
        nodeList.add(member);

        // Execute the Job on current node cluster members.  Should be only the one node.
        Map<ClusterMember, ListenableFuture<R>> resultsMap = remoteExecutor.execute(new SearchTask(jobClass.getName(), jobData), nodeList);

        // A null or empty result map produces a null future, which executeOnNode then turns into a
        // null response.
        if (null != resultsMap && !resultsMap.isEmpty()) {
            // The results map is keyed by member, so the future is looked up with the same member
            // object that was submitted.
            return resultsMap.get(member);
        }

        return null;
    }


    @Override
    public UpdateReplicaCountResponse updateReplicaCountOnRemoteNode(PRThread thread) {
        if(oLogCallStack.isDebugEnabled()){
            oLogCallStack.debug("CallStack: SearchClusterAdmin.updateReplicaCountOnRemoteNode() called");
        }

        // Walks the active index nodes and sends the replica-count job to the first one that is
        // neither this node nor offline, then stops. Which node is picked depends on the set's
        // iteration order.
        Set<FTSNode> indexNodes = getFTSNodesDAO().getActiveIndexNodes(thread);
        UpdateReplicaCountResponse response = null;
        String nodeId = null;
        // This node's unique ID is compared with each sysNodeID without regard to case, so this
        // node never sends the job to itself.
        String currentNodeId = thread.getRequestor().getNode().getNodeUniqueID();
        for (FTSNode node : indexNodes) {
            nodeId = node.getSysNodeID();
            if (nodeId.equalsIgnoreCase(currentNodeId) || isNodeOffline(node)) {
                continue;
            }
            if (oLog.isDebugEnabled()) {
                oLog.debug("FTS: Updating replica count on the remote node '%s'", nodeId);
            }
            // Exceptions from executeOnNode leave the loop and propagate; no other node is tried
            // after a failure.
            response = (UpdateReplicaCountResponse) executeOnNode(new FTSRemoteRequest(), nodeId, UpdateReplicaCountJob.class);
            break;
        }

        // A null response means no eligible node was found or no future came back. A non-"Success"
        // message is only logged, and the response is still returned to the caller.
        if (null == response) {
            oLog.warn("FTS: Cannot find an active node to update replica count.");
        } else if (!"Success".equals(response.getMessage())) {
            oLog.infoForced("Unable to update replica count on remote node [%s] due to [%s]", nodeId, response.getMessage());
        }
        return response;
    }

    @Override
    public Long getUsableSpace(String nodeId, String filePath) {
        if(oLogCallStack.isDebugEnabled()){
            oLogCallStack.debug("CallStack: SearchClusterAdmin.getUsableSpace(nodeId = '%s', filePath = '%s') called", nodeId, filePath);
        }

        NodeUsableSpaceRequest nodeUsageSpaceRequest = new NodeUsableSpaceRequest(nodeId, filePath);

        NodeUsableSpaceResponse response = null;
        // The default of 0 is never returned: reaching the return requires a "Success" message,
        // which requires a response, so the value returned is always the response's free space.
        Long freeSpace = 0L;
        String message = "";

        if (oLog.isDebugEnabled()) {
            PRThread thread = getPRThread();
            ClipboardPage processPage = thread.getNodePage();
            String currentHostId = processPage.getString("pxSystemNodeID");
            oLog.debug("Get free disk space operation is initiated on node [%s] from node [%s]", nodeId, currentHostId);
        }

        response = (NodeUsableSpaceResponse) executeOnNode(nodeUsageSpaceRequest, nodeId, NodeUsableSpaceJob.class);
        if (response != null) {
            message = response.getErrorMessage();
            freeSpace = response.getFreeSpace();
        }

        // Any message other than "Success", including an empty one left by a null response, throws
        // instead of returning a size.
        if (!"Success".equals(message)) {
            throw new FTSClusterRequestFailedException("Error in getting free disk space. Reason :" + message);
        }

        return freeSpace;
    }

    @Override
    public Collection<FTSNode> getNodes() {
        if(oLogCallStack.isDebugEnabled()){
            oLogCallStack.debug("CallStack: SearchClusterAdmin.getNodes() called");
        }

        PRThread thread = getPRThread();
        return getFTSNodesDAO().getNodes(thread);
    }

    /**
     * Allows tests to get the current thread through a seam
     * @return current PRThread
     */
    PRThread getPRThread() {
        // Calls the supplier on every access, so each caller gets whatever thread is current at
        // that moment.
        return threadSupplier.get();
    }

    /**
     * Allows tests to get FTSNodesDAO through a seam
     * @return current FTSNodeDAO
     */
    FTSNodesDAO getFTSNodesDAO() {
        // Calls the supplier on every access; any caching of the DAO is left to the supplier.
        return ftsNodesDAOSupplier.get();
    }

    /**
     * Allows tests to access the findMember method without making it static
     * @param members
     * @param tester
     * @return
     */
    ClusterMember findMember(Collection<ClusterMember> members, ClusterMember.Predicate tester) {
        // An instance method wrapping the static utility, so tests can override member lookup.
        return ClusterMemberUtility.findMember(members, tester);
    }

    private Collection<String> getActiveSearchNodeIds() {
        return searchManager.getNodeIdsFromSearchCluster();
    }
}
