package com.lanritec.platform.node;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.stubs.bi.BIServer;
import com.lanritec.stubs.gateway.ServiceJwtGateway;
import com.lanritec.stubs.oauth.OAuth2TokenEndpoint;
import com.lanritec.stubs.search.SearchIndexes;
import com.lanritec.stubs.srs.SearchReportingService;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The node together with the loopback stand-ins of the outside servers it calls, in its JVM, each at the
 * address its setting names: the API gateway (SERVICE_AUTH_ENDPOINT_URL), the search and reporting service
 * (srs/endpoint) and the BI server (Pega-Reporting/PegaBISystemURL) over the node's indexes, and the OAuth2
 * token endpoint (oauth2/token.endpoint).
 */
public final class NodeWithServers {
    private NodeWithServers() {
    }

    public static void main(String[] args) throws Exception {
        List<AutoCloseable> servers = startServers(new SystemSettings());
        try {
            Node.main(args);
        } finally {
            for (AutoCloseable server : servers) {
                server.close();
            }
        }
    }

    /** Starts the four servers; they stop when they are closed. */
    static List<AutoCloseable> startServers(SystemSettings aSettings) throws Exception {
        URI gateway = URI.create(System.getenv("SERVICE_AUTH_ENDPOINT_URL"));
        URI bi = URI.create(aSettings.getDynamic("Pega-Reporting", "PegaBISystemURL"));
        String[] oauth = aSettings.getDynamic("oauth2", "token.endpoint").split(":");
        List<AutoCloseable> started = new ArrayList<>();
        try {
            started.add(new ServiceJwtGateway(new InetSocketAddress(gateway.getHost(), gateway.getPort()), "node/", Duration.ofHours(2)));
            started.add(new SearchReportingService(aSettings.getDynamic("srs", "endpoint"), SearchIndexes.get()));
            started.add(new BIServer(new InetSocketAddress(bi.getHost(), bi.getPort()), SearchIndexes.get()));
            started.add(new OAuth2TokenEndpoint(new InetSocketAddress(oauth[0], Integer.parseInt(oauth[1])), Duration.ofHours(1)));
        } catch (Throwable t) {
            for (int i = started.size() - 1; i >= 0; i--) {
                try {
                    started.get(i).close();
                } catch (Throwable c) {
                    t.addSuppressed(c);
                }
            }
            throw t;
        }
        return started;
    }
}
