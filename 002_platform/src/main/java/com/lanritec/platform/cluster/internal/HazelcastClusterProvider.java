package com.lanritec.platform.cluster.internal;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.internal.util.ClusterMemberInfo;
import com.lanritec.platform.cluster.internal.util.HazelCastLoggerFactory;
import com.lanritec.platform.cluster.internal.util.HazelcastMembershipManager;
import com.lanritec.platform.cluster.internal.util.HazelcastPartitionLostListener;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.diagnostic.Diagnostic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The cluster on an embedded Hazelcast member: no multicast, TCP-IP join on the configured static
 * members, its own group name and port. The member publishes its alias in the member alias map, its
 * membership events reach the membership manager, and lost partitions raise an alert.
 */
public class HazelcastClusterProvider extends AbstractClusterProvider implements ClusterManager, com.lanritec.platform.cluster.Cluster {
    private volatile HazelcastInstance hazelcast;

    @Inject
    public HazelcastClusterProvider(Diagnostic aDiagnostic) {
        super(aDiagnostic);
    }

    @Override
    protected void initialize() {
        Config config = new Config();
        config.setInstanceName(getClusterName() + "-" + UUID.randomUUID());
        config.getGroupConfig().setName(getClusterName());
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.shutdownhook.enabled", "false");
        config.setProperty("hazelcast.wait.seconds.before.join", "0");
        config.getNetworkConfig().setPort(clusterConfig.getPort()).setPortAutoIncrement(true);
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface(mLocalAddress == null || mLocalAddress.isLoopbackAddress() ? "127.0.0.1" : mLocalAddress.getHostAddress());
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getAwsConfig().setEnabled(false);
        // A member given by host alone is looked for on the configured port and the two above it.
        join.getTcpIpConfig().setEnabled(true).setMembers(new ArrayList<>(getPotentialClusterMembers()));
        // Hazelcast reads the logger class from the system property before the instance's own config.
        System.setProperty("hazelcast.logging.class", HazelCastLoggerFactory.class.getName());
        hazelcast = Hazelcast.newHazelcastInstance(config);

        Member local = hazelcast.getCluster().getLocalMember();
        ClusterMemberInfo localInfo = (ClusterMemberInfo) getLocalMember();
        localInfo.setUUID(UUID.fromString(local.getUuid()));
        if (localInfo.getAttribute(ClusterMember.Attribute.NAME) == null) {
            localInfo.setName(ClusterConstants.Function.name(local, null));
        }
        Map<UUID, String> aliases = hazelcast.getMap(ClusterConstants.MEMBER_ALIAS_CACHE);
        aliases.put(localInfo.getUUID(), localInfo.getAttribute(ClusterMember.Attribute.NAME));

        HazelcastMembershipManager manager = new HazelcastMembershipManager(this, ClusterConstants.MEMBER_ALIAS_CACHE, mDiagnostic);
        mClusterMembershipManager = manager;
        hazelcast.getCluster().addMembershipListener(new MembershipListener() {
            @Override
            public void memberAdded(MembershipEvent aEvent) {
                UUID uuid = UUID.fromString(aEvent.getMember().getUuid());
                manager.memberAdded(ClusterMemberInfo.of(aEvent.getMember(), ClusterConstants.Function.name(aEvent.getMember(), aliases)));
                // The join is announced once the member's alias is in the map; when the alias came
                // first, writing it again makes the alias listener see it now.
                String alias = aliases.get(uuid);
                if (alias != null) {
                    aliases.put(uuid, alias);
                }
            }

            @Override
            public void memberRemoved(MembershipEvent aEvent) {
                manager.memberRemoved(ClusterMemberInfo.of(aEvent.getMember(), ClusterConstants.Function.name(aEvent.getMember(), aliases)));
                // The member that left has no more use for its alias.
                aliases.remove(UUID.fromString(aEvent.getMember().getUuid()));
            }

            @Override
            public void memberAttributeChanged(MemberAttributeEvent aEvent) {
            }
        });
        hazelcast.getPartitionService().addPartitionLostListener(new HazelcastPartitionLostListener(new ClusterAlertEvent()));
    }

    @Override
    protected Object getClusteringTechnologyInstance() {
        return hazelcast;
    }

    @Override
    protected void shutdownClusteringTechnologyInstance() {
        HazelcastInstance instance = hazelcast;
        if (instance != null && instance.getLifecycleService().isRunning()) {
            instance.shutdown();
        }
    }

    @Override
    public Collection<ClusterMember> getClusterMembers() {
        return getMembershipManager().getMembers();
    }

    @Override
    public ClusterConfiguration getClusterConfig() {
        return getConfiguration();
    }
}
