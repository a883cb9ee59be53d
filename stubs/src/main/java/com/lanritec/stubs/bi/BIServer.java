// Stand-in for the BI server's REST service: a loopback HTTP server at the node's setting
// Pega-Reporting/PegaBISystemURL. Login trades a registered user token (header X-PegaBI-User-Token)
// for a session token, logout ends that session; publish keeps an application's data model (a JSON
// object whose "entities" array names its entities), unpublish drops the model and the application's
// indexed documents, entity-stats counts the documents indexed for each entity of the published model
// (in the Lucene stand-in, the index the indexing service's BI indexing writes: the application's name in
// lower case; an entity's documents are those of its "className", else those the server's own ingestion
// tagged with its name), and health answers the server's status.
// Every call but login and health needs a session token (header X-PegaBI-Token).
package com.lanritec.stubs.bi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanritec.stubs.search.SearchIndexes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lanritec.stubs.gateway.ServiceJwtGateway.reply;

public class BIServer implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern APPLICATION = Pattern.compile("/api/v2/pega/applications/([^/]+)/(data-model/publish|data|entity-stats)");
    /** The field that holds a document's entity. */
    public static final String ENTITY = "pyEntityName";

    private final HttpServer server;
    private final SearchIndexes indexes;
    private final Set<String> userTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonNode> models = new ConcurrentHashMap<>();

    public BIServer(InetSocketAddress aAddress, SearchIndexes aIndexes) throws IOException {
        indexes = aIndexes;
        server = HttpServer.create(aAddress, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Lets the user of the token log in. */
    public void registerUser(String aUserToken) {
        userTokens.add(aUserToken);
    }

    /** Indexes a document of the application's entity (the server's own ingestion). */
    public void index(String aApplication, String aEntity, String aId, String aJson) throws IOException {
        ObjectNode doc = (ObjectNode) JSON.readTree(aJson);
        doc.put(ENTITY, aEntity);
        indexes.put(index(aApplication), aId, JSON.writeValueAsString(doc));
    }

    /** The application's published model, or null. */
    public JsonNode getModel(String aApplication) {
        return models.get(aApplication);
    }

    private static String index(String aApplication) {
        return aApplication.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    private void handle(HttpExchange aExchange) throws IOException {
        String path = aExchange.getRequestURI().getPath();
        String method = aExchange.getRequestMethod();
        String body = new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/api/v2/health") && method.equals("GET")) {
            reply(aExchange, 200, "{\"status\":\"Available\",\"message\":\"Published models: " + models.size() + "\"}");
            return;
        }
        if (path.equals("/api/v2/login/pega") && method.equals("POST")) {
            String user = aExchange.getRequestHeaders().getFirst("X-PegaBI-User-Token");
            if (user == null || !userTokens.contains(user)) {
                reply(aExchange, 401, "{\"code\":\"UNAUTHORIZED\",\"message\":\"Unknown user token\"}");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            reply(aExchange, 200, "{\"token\":\"" + session + "\"}");
            return;
        }
        if (path.equals("/api/v2/logout/pega") && method.equals("POST")) {
            String session = aExchange.getRequestHeaders().getFirst("X-PegaBI-User-Token");
            reply(aExchange, session != null && sessions.remove(session) ? 200 : 401, "{\"message\":\"logout\"}");
            return;
        }
        Matcher matcher = APPLICATION.matcher(path);
        if (!matcher.matches()) {
            reply(aExchange, 404, "{\"code\":\"NOT_FOUND\",\"message\":\"No such resource " + path + "\"}");
            return;
        }
        String session = aExchange.getRequestHeaders().getFirst("X-PegaBI-Token");
        if (session == null || !sessions.contains(session)) {
            reply(aExchange, 401, "{\"code\":\"UNAUTHORIZED\",\"message\":\"Not logged in\"}");
            return;
        }
        String application = matcher.group(1);
        String operation = matcher.group(2);
        if (operation.equals("data-model/publish") && method.equals("POST")) {
            JsonNode model;
            try {
                model = JSON.readTree(body);
            } catch (IOException e) {
                model = null;
            }
            if (model == null || !model.isObject() || !model.path("entities").isArray()) {
                reply(aExchange, 400, "{\"code\":\"INVALID_MODEL\",\"message\":\"The data model must be an object with an entities array\"}");
                return;
            }
            models.put(application, model);
            reply(aExchange, 200, "{\"message\":\"Published " + model.get("entities").size() + " entities\"}");
        } else if (operation.equals("data") && method.equals("DELETE")) {
            if (models.remove(application) == null) {
                reply(aExchange, 404, "{\"code\":\"NOT_PUBLISHED\",\"message\":\"No model of " + application + "\"}");
                return;
            }
            indexes.drop(index(application));
            reply(aExchange, 200, "{\"message\":\"Unpublished\"}");
        } else if (operation.equals("entity-stats") && method.equals("GET")) {
            JsonNode model = models.get(application);
            if (model == null) {
                reply(aExchange, 404, "{\"code\":\"NOT_PUBLISHED\",\"message\":\"No model of " + application + "\"}");
                return;
            }
            ObjectNode stats = JSON.createObjectNode();
            ArrayNode entities = stats.putArray("entities");
            long total = 0;
            for (JsonNode entity : model.get("entities")) {
                String name = entity.path("name").asText();
                String className = entity.path("className").asText("");
                long count = indexes.count(index(application), className.isEmpty() ? Map.of(ENTITY, name) : Map.of(SearchIndexes.CLASS, className), null);
                total += count;
                entities.addObject().put("name", name).put("documentCount", count);
            }
            stats.put("totalDocuments", total);
            reply(aExchange, 200, JSON.writeValueAsString(stats));
        } else {
            reply(aExchange, 405, "{\"code\":\"METHOD_NOT_ALLOWED\",\"message\":\"" + method + "\"}");
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
