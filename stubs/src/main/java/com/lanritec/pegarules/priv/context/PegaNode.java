// Stand-in for the engine's node: the node's own facts from its settings (node/id, else the host
// name; node/version; node/webTier, true unless "false") and the run state that the node's start
// and stop set; node/multiTenant true when it serves several tenants.
package com.lanritec.pegarules.priv.context;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.pub.context.PRNode;
import com.lanritec.pegarules.session.external.mgmt.IPRNode;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PegaNode implements IPRNode, PRNode {
    public enum RunState { starting, running, shuttingDown, stopped }

    private final String nodeId;
    private final String version;
    private final boolean webTier;
    private final boolean multiTenant;
    private volatile RunState runState = RunState.starting;

    @Inject
    public PegaNode(SystemSettings aSettings) {
        String id = aSettings.getDynamic("node", "id");
        if (id == null || id.isBlank()) {
            try {
                id = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                id = "localhost";
            }
        }
        nodeId = id;
        version = aSettings.getDynamic("node", "version");
        webTier = !"false".equalsIgnoreCase(aSettings.getDynamic("node", "webTier"));
        multiTenant = "true".equalsIgnoreCase(aSettings.getDynamic("node", "multiTenant"));
    }

    @Override
    public String getNodeUniqueID() {
        return nodeId;
    }

    public String getVersion() {
        return version;
    }

    public boolean isWebTier() {
        return webTier;
    }

    @Override
    public RunState getRunState() {
        return runState;
    }

    public void setRunState(RunState aRunState) {
        runState = aRunState;
    }

    public boolean isMultiTenantEnvironment() {
        return multiTenant;
    }
}
