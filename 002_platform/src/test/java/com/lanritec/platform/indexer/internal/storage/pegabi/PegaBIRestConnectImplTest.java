/*
 * Exercises the BI REST client against a loopback BIServer stub that listens at the host and port
 * of the PegaBISystemURL dynamic setting. setUp starts a node, creates an application page with
 * product BIApp, builds the stub over the shared search indexes and registers one user. It also
 * clears progress and published-model rows for BIApp and BIOtherApp; tearDown closes the stub. One
 * test walks a full session: login, publish, index, stats, health, unpublish and a repeated
 * logout. The other covers a refused publication, an unpublish with nothing published and health
 * with the server closed. It also checks how the pluggable exception handler records a connection
 * error on an entity's progress.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.biindexing.BICommandAPI;
import com.lanritec.pegarules.priv.biindexing.BIStatusAPI;
import com.lanritec.pegarules.priv.biindexing.IndexingProgress;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.indexer.IndexingTestSupport;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.infrastructure.error.PluggableExceptionHandler;
import com.lanritec.platform.indexer.storage.pegabi.PegaBIRestConnectAPI;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBINoResponseException;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.stubs.bi.BIServer;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.search.SearchIndexes;

import java.net.InetSocketAddress;
import java.net.URI;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IDX-14: the BI server's REST calls against the loopback BI server. */
class PegaBIRestConnectImplTest {
    private Injector injector;
    private PRThread thread;
    private PegaBIRestConnectImpl bi;
    /**
     * Null only if setUp failed before creating it, which is why tearDown checks it.
     */
    private BIServer server;

    @BeforeEach
    void setUp() throws Exception {
        injector = IndexingTestSupport.startNode();
        thread = ThreadContainer.get();
        // The assertions below expect the client's calls to act on BIApp, the product name set on
        // this page.
        thread.createPage("Rule-Application", "Application").putString("pyProductName", "BIApp");
        bi = (PegaBIRestConnectImpl) injector.getInstance(PegaBIRestConnectAPI.class);
        // Only the host and port of the configured URL are used, so the stub binds where the
        // client will connect.
        URI url = URI.create(injector.getInstance(SystemSettings.class).getDynamic("Pega-Reporting", "PegaBISystemURL"));
        server = new BIServer(new InetSocketAddress(url.getHost(), url.getPort()), SearchIndexes.get());
        server.registerUser("bi-user");
        // Clears rows left by earlier runs so the published-model list and progress start empty
        // for both applications.
        IndexingTestSupport.sql(injector, "DELETE FROM pr_log_indexing_progress WHERE pzappid = 'BIApp'; DELETE FROM pr_sys_bi_publisheddatamodel WHERE pyappname IN ('BIApp', 'BIOtherApp')");
    }

    @AfterEach
    void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Reads the published-model table directly over JDBC, sorted by application name. The LIKE
     * pattern matches both BIApp and BIOtherApp.
     */
    private List<String> publishedModels() throws Exception {
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
                Statement statement = connection.createStatement();
                java.sql.ResultSet rows = statement.executeQuery("SELECT pyappname FROM pr_sys_bi_publisheddatamodel WHERE pyappname LIKE 'BI%App' ORDER BY 1")) {
            List<String> apps = new java.util.ArrayList<>();
            while (rows.next()) {
                apps.add(rows.getString(1));
            }
            return apps;
        }
    }

    /**
     * The raw HTTP response body is kept as a string in pyRawMessage and parsed here as JSON.
     */
    private static JsonNode json(ClipboardPage aResponse) throws Exception {
        return new ObjectMapper().readTree(aResponse.getString("pyRawMessage"));
    }

    @Test
    void logsInPublishesCountsUnpublishesAndLogsOut() throws Exception {
        // The token is kept so the same session can be logged out twice at the end.
        String token = bi.getLoginToken("{}", "bi-user");
        assertNotNull(token);

        assertEquals("200", bi.publish("{\"entities\":[{\"name\":\"Orders\"},{\"name\":\"Customers\"}]}").getString("pyHTTPResponseCode"));
        // Both documents go to Orders, so the stats must show 2 in total, with Orders first and
        // Customers, the second entity, at zero.
        server.index("BIApp", "Orders", "O-1", "{\"pyID\":\"O-1\"}");
        server.index("BIApp", "Orders", "O-2", "{\"pyID\":\"O-2\"}");
        JsonNode stats = json(bi.getBIIndexStats());
        assertEquals(2, stats.get("totalDocuments").asInt());
        assertEquals("Orders", stats.get("entities").get(0).get("name").asText());
        assertEquals(0, stats.get("entities").get(1).get("documentCount").asInt());

        // Health reports one published model, the one just published.
        ClipboardPage health = bi.checkBIHealth();
        assertEquals("Available", health.getString("pyStatus"));
        assertEquals("Published models: 1", health.getString("pyMessage"));

        // Two model records are saved and committed so that unpublish has records for both
        // applications and must remove only BIApp's.
        for (String app : List.of("BIApp", "BIOtherApp")) {
            ClipboardPage model = thread.createPage("System-BI-PublishedDataModel", "");
            model.putString("pyModelType", "PegaBI");
            model.putString("pyAppName", app);
            thread.getDatabase().save(model, false, true, true);
        }
        thread.getDatabase().commit();
        assertEquals("200", bi.unPublish().getString("pyHTTPResponseCode"));
        assertNull(server.getModel("BIApp"));
        // Only the application's published model record is removed.
        assertEquals(List.of("BIOtherApp"), publishedModels());
        // The application's index, named in lower case, must hold no documents after unpublish.
        assertEquals(0, SearchIndexes.get().count("biapp", java.util.Map.of(), null));

        assertEquals("200", bi.logout(token).getString("pyHTTPResponseCode"));
        // The same token a second time gets 401, because the first logout ended that session.
        assertEquals("401", bi.logout(token).getString("pyHTTPResponseCode"));
    }

    @Test
    void aRefusedPublicationAndAServerThatDoesNotAnswer() throws Exception {
        bi.getLoginToken("{}", "bi-user");
        // A body without an entity list is refused with 400 and the INVALID_MODEL code.
        ClipboardPage refused = bi.publish("{\"model\":1}");
        assertEquals("400", refused.getString("pyHTTPResponseCode"));
        assertEquals("INVALID_MODEL", refused.getString("pyCode"));
        assertTrue(refused.getString("pyMessage").startsWith("The data model must be"));
        // 404, because nothing was published in this test.
        assertEquals("404", bi.unPublish().getString("pyHTTPResponseCode"));

        // With the stub closed there is no HTTP answer: the status is NotAvailable, the response
        // code is empty and the message starts with "No response from ".
        server.close();
        ClipboardPage health = bi.checkBIHealth();
        assertEquals("NotAvailable", health.getString("pyStatus"));
        assertEquals("", health.getString("pyHTTPResponseCode"));
        assertTrue(health.getString("pyMessage").startsWith("No response from "));

        // The BI indexing of an entity that gets no answer: its exception handler records a connection
        // problem in the entity's progress and passes the exception on.
        injector.getInstance(BICommandAPI.class).tempAddIndexableApp("BIApp", "team", "{\"Orders\":{\"className\":\"Data-BI21-Order\"}}");
        // get() would throw if the entity were missing; tempAddIndexableApp above registered
        // Orders.
        IndexableEntity orders = injector.getInstance(EntityIndexingRegistry.class).findIndexableEntity("BIApp", "Orders").get();
        // A progress row is saved and committed first so the handler has a record to add the error
        // category to.
        injector.getInstance(DatabaseIndexingProgressFacade.class).saveIndexingProgress(IndexingProgress.builder("BIApp", "Orders").build());
        thread.getDatabase().commit();
        // The exception carries the health message and no cause.
        PegaBINoResponseException noResponse = new PegaBINoResponseException(health.getString("pyMessage"), null);
        assertThrows(PegaBINoResponseException.class,
                () -> injector.getInstance(PluggableExceptionHandler.class).handle(noResponse, ExceptionContext.forEntity(orders)));
        // Commits the handler's progress update before the status is read.
        thread.getDatabase().commit();
        // Exactly one category, CONNECTION, must be recorded.
        assertEquals(List.of("CONNECTION"), injector.getInstance(BIStatusAPI.class).getEntityStatus("BIApp", "Orders").getErrorCategories());
    }
}
