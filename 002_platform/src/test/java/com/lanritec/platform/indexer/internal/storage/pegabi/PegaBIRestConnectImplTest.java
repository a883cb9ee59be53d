package com.lanritec.platform.indexer.internal.storage.pegabi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.indexer.storage.pegabi.PegaBIRestConnectAPI;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;
import com.lanritec.stubs.bi.BIServer;
import com.lanritec.stubs.search.SearchIndexes;

import java.net.InetSocketAddress;
import java.net.URI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IDX-14: the BI server's REST calls against the loopback BI server. */
class PegaBIRestConnectImplTest {
    private Injector injector;
    private PRThread thread;
    private PegaBIRestConnectImpl bi;
    private BIServer server;

    @BeforeEach
    void setUp() throws Exception {
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        injector = Guice.createInjector(new SecurityCoreModule(), new PlatformModule());
        thread = injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        thread.createPage("Rule-Application", "Application").putString("pyProductName", "BIApp");
        bi = (PegaBIRestConnectImpl) injector.getInstance(PegaBIRestConnectAPI.class);
        URI url = URI.create(injector.getInstance(SystemSettings.class).getDynamic("Pega-Reporting", "PegaBISystemURL"));
        server = new BIServer(new InetSocketAddress(url.getHost(), url.getPort()), SearchIndexes.get());
        server.registerUser("bi-user");
    }

    @AfterEach
    void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    private static JsonNode json(ClipboardPage aResponse) throws Exception {
        return new ObjectMapper().readTree(aResponse.getString("pyRawMessage"));
    }

    @Test
    void logsInPublishesCountsUnpublishesAndLogsOut() throws Exception {
        String token = bi.getLoginToken("{}", "bi-user");
        assertNotNull(token);

        assertEquals("200", bi.publish("{\"entities\":[{\"name\":\"Orders\"},{\"name\":\"Customers\"}]}").getString("pyHTTPResponseCode"));
        server.index("BIApp", "Orders", "O-1", "{\"pyID\":\"O-1\"}");
        server.index("BIApp", "Orders", "O-2", "{\"pyID\":\"O-2\"}");
        JsonNode stats = json(bi.getBIIndexStats());
        assertEquals(2, stats.get("totalDocuments").asInt());
        assertEquals("Orders", stats.get("entities").get(0).get("name").asText());
        assertEquals(0, stats.get("entities").get(1).get("documentCount").asInt());

        ClipboardPage health = bi.checkBIHealth();
        assertEquals("Available", health.getString("pyStatus"));
        assertEquals("Published models: 1", health.getString("pyMessage"));

        assertEquals("200", bi.unPublish().getString("pyHTTPResponseCode"));
        assertNull(server.getModel("BIApp"));
        assertEquals(0, SearchIndexes.get().count("pegabi-biapp", java.util.Map.of(), null));

        assertEquals("200", bi.logout(token).getString("pyHTTPResponseCode"));
        assertEquals("401", bi.logout(token).getString("pyHTTPResponseCode"));
    }

    @Test
    void aRefusedPublicationAndAServerThatDoesNotAnswer() throws Exception {
        bi.getLoginToken("{}", "bi-user");
        ClipboardPage refused = bi.publish("{\"model\":1}");
        assertEquals("400", refused.getString("pyHTTPResponseCode"));
        assertEquals("INVALID_MODEL", refused.getString("pyCode"));
        assertTrue(refused.getString("pyMessage").startsWith("The data model must be"));
        assertEquals("404", bi.unPublish().getString("pyHTTPResponseCode"));

        server.close();
        ClipboardPage health = bi.checkBIHealth();
        assertEquals("NotAvailable", health.getString("pyStatus"));
        assertEquals("", health.getString("pyHTTPResponseCode"));
        assertTrue(health.getString("pyMessage").startsWith("No response from "));
    }
}
