package com.lanritec.platform.cluster.internal;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * How the node's member joins its cluster: the cluster's name, the port it listens on, the static
 * members it looks for (comma-separated hosts) and, optionally, the name of the local member.
 */
public class ClusterConfiguration {
    private final String clusterName;
    private final int port;
    private final String staticClusterMembers;
    private final String localMemberName;

    public ClusterConfiguration(String aClusterName, int aPort, String aStaticClusterMembers, String aLocalMemberName) {
        clusterName = aClusterName;
        port = aPort;
        staticClusterMembers = aStaticClusterMembers;
        localMemberName = aLocalMemberName;
    }

    /**
     * @throws IllegalArgumentException when the cluster has no name or the port is out of range
     */
    public void validate() {
        if (StringUtils.isBlank(clusterName)) {
            throw new IllegalArgumentException("The cluster name is not set");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("The cluster port is out of range: " + port);
        }
    }

    public String getClusterName() {
        return clusterName;
    }

    public int getPort() {
        return port;
    }

    public String getStaticClusterMembers() {
        return staticClusterMembers;
    }

    public Optional<String> getLocalMemberName() {
        return Optional.ofNullable(StringUtils.trimToNull(localMemberName));
    }
}
