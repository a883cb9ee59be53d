package com.lanritec.platform.cluster.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.internal.util.ClusterLifecycle;
import com.lanritec.platform.cluster.internal.util.ClusterLifecycleState;
import com.lanritec.platform.cluster.internal.util.ClusterMemberInfo;
import com.lanritec.platform.cluster.internal.util.ClusterMembershipManager;
import com.lanritec.platform.cluster.internal.util.DefaultClusterLifecycle;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Events;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides functionality for initializing and discovering other nodes in the cluster.
 */
public abstract class AbstractClusterProvider implements ClusterProvider
{
    private static final String VERSION = ModuleVersion.register("$Id: ClusterInternalImpl.java 203443 2016-07-14 09:34:06Z JaneDoe $");

    protected InetAddress     mLocalAddress               = null;
    protected int             mLocalPort;
    /**
     * Static, so one value is shared by every provider in the JVM. It is set on the first
     * successful start only and is kept across later shutdowns and restarts.
     */
    protected static Date     mInitialStartupTimestamp    = null;
    protected ClusterConfiguration clusterConfig;
    protected ClusterMembershipManager mClusterMembershipManager;
    protected Diagnostic      mDiagnostic;
    private ClusterLifecycle lifecycle = new DefaultClusterLifecycle();

    private static final LogHelper oLog = new LogHelper(ClusterProvider.class);
    protected ClusterMemberInfo mLocalMemberInfo  = new ClusterMemberInfo();

    public AbstractClusterProvider(Diagnostic diagnostic){
        mDiagnostic = diagnostic;
    }

    /**
     * Called from 'start' once initialization is complete.
     * Types extending this class should initialize their cluster instance inside the body of this method.
     */
    protected abstract void initialize();

    /**
     * Reads in the cluster's member nodes from the configuration's comma-separated
     * static cluster members. If none are configured, the resulting Collection is
     * empty (never null).
     *
     * @return A collection of cluster members.
     */
    protected Collection<String> getPotentialClusterMembers() {
        // Never returns null. A blank or unset member list gives an empty list.
        List<String> potentialMembersList = new ArrayList<>();
        if(!StringUtils.isBlank(clusterConfig.getStaticClusterMembers())){
            // The pattern also removes the spaces around each comma, so "a , b,c" gives [a, b, c].
            // String.split drops trailing empty entries, so "a,b," gives [a, b], but a leading
            // comma still gives an empty first entry.
            for (String potentialMember : clusterConfig.getStaticClusterMembers().split("\\s*,\\s*")) {
                potentialMembersList.add(potentialMember);
            }
        }
        return potentialMembersList;
    }

    @Override
    public <T> T getClusterObject() {
        Object instance = getClusteringTechnologyInstance();
        // Throws until start() has set STARTED, and that happens only after initialize() returns.
        // Subclasses therefore cannot call this from inside initialize().
        if(null == instance || !(getClusterLifecycle().getState() == ClusterLifecycleState.STARTED)){
            throw new IllegalStateException("Cluster has not started or is not fully initialized.");
        }

        // Unchecked cast. A wrong T shows up as a ClassCastException where the caller assigns the
        // result.
        return (T)instance;
    }

    /**
     * Concrete types should provide the instance of the clustering technology from this method.
     * @return The clustering technology instance.
     */
    protected abstract Object getClusteringTechnologyInstance();

    @Override
    public ClusterLifecycle getClusterLifecycle() {
        return lifecycle;
    }

    /**
     * Starts the cluster provider.
     *
     * @param config A configuration instance containing properties and values to be used by the implementation to configure/initialize
     *               the service.
     */
    @Override
    public void start(ClusterConfiguration config) {
        clusterConfig = config;
        oLog.infoForced("Initializing Cluster Provider: " + getClass().getSimpleName());

        // Validation runs before any value is read from the configuration. A failure leaves the
        // lifecycle state unchanged.
        clusterConfig.validate();
        // Can be null if both host lookups fail.
        mLocalAddress = getLocalAddress();
        // Only a configured name overwrites the member name. With none, the existing name is kept.
        config.getLocalMemberName().ifPresent(name -> this.mLocalMemberInfo.setName(name));
        this.mLocalMemberInfo.setInetAddress(mLocalAddress);
        // Order matters. STARTED is set only after initialize() returns normally. If it throws, no
        // timestamp is recorded and no join event is published.
        initialize();
        lifecycle.setLifecycleState(ClusterLifecycleState.STARTED);

        if (null == mInitialStartupTimestamp) {
            // The GMT zone does not affect the result: a Date holds an instant in epoch
            // milliseconds.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            mInitialStartupTimestamp = cal.getTime();
        }

        oLog.infoForced("Successfully joined cluster %s as %s.", new Object[]{getClusterName(), getLocalMember()});
        mDiagnostic.publish(Events.JOIN.getEvent(String.format("Successfully joined cluster %s as %s.", getClusterName(), getLocalMember())));
    }

    /**
     * Tries the machine's host name first, then "localhost". Returns null if both fail.
     */
    protected InetAddress getLocalAddress() {
        InetAddress localAddr = null;
        try {
            localAddr = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            oLog.error("Error fetching this machine's ip address (InetAddress.getLocalHost()), falling back to 'localhost'", e);
            try {
                localAddr = InetAddress.getByName("localhost");
            } catch (UnknownHostException e1) {
                oLog.error("Also had an error fetching localhost - error in network configuration for this machine?", e1);
            }
        }
        return localAddr;
    }

    @Override
    public ClusterMember getLocalMember() {
        return mLocalMemberInfo;
    }

    protected String getClusterName() {
        return clusterConfig.getClusterName();
    }

    @Override
    public ClusterMembershipManager getMembershipManager() {
        return mClusterMembershipManager;
    }
    /**
     * Implementations should shutdown the clustering technology instance from this method.
     */
    protected abstract void shutdownClusteringTechnologyInstance();

    @Override
    public void shutdown() {
        // Do nothing if we have not started.
        if(!lifecycle.hasStarted()) {
            return;
        }
        oLog.infoForced("Disconnecting local member, %s, from cluster %s.", new Object[]{getLocalMember(), getClusterName()});
        mDiagnostic.publish(Events.SHUTDOWN.getEvent(String.format("Disconnecting local member, %s, from cluster %s.", getLocalMember(), getClusterName())));
        // The state moves to SHUTTING_DOWN before the subclass hook runs, so getClusterObject()
        // already throws during the hook.
        lifecycle.setLifecycleState(ClusterLifecycleState.SHUTTING_DOWN);

        shutdownClusteringTechnologyInstance();
    }

    @Override
    public ClusterConfiguration getConfiguration() {
        return clusterConfig;
    }

    @Override
    public void setNameForLocalMember(String aName) {
        // StringUtils.isBlank also treats null as blank, so null is rejected here too. The stored
        // name is trimmed: "  node1 " becomes "node1".
        if(StringUtils.isBlank(aName)){
            throw new IllegalArgumentException("Local member name cannot be blank");
        }
        mLocalMemberInfo.setName(aName.trim());
    }

    /**
     * Returns true if the node has started running.
     */
    public boolean isRunning() {
        return lifecycle.hasStarted();
    }
}
