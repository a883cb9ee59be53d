// Stand-in for the search and reporting service (SRS): a loopback HTTP server at the node setting
// srs/endpoint. Every call carries a service JWT as a bearer token; a missing, unreadable or expired
// one is refused (401). POST /model takes a JSON operation: "publish" keeps the model (by its name;
// a model without classes removes it), "delete" removes every model. It answers {"data":...,"errors":[]},
// and a body it cannot read or a model without a name gets an error with its classification and
// sub-code. POST /documents/<index> indexes a JSON array of documents (each with _id) in the search
// server's indexes (SearchIndexes); DELETE /documents/<index>?class=<class> removes a class's documents.
package com.lanritec.stubs.srs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanritec.stubs.gateway.ServiceJwtGateway;
import com.lanritec.stubs.search.SearchIndexes;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class SearchReportingService implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final SearchIndexes indexes;
    private final Map<String, JsonNode> models = new LinkedHashMap<>();

    /**
     * @param aEndpoint the endpoint to listen on (http://127.0.0.1:port)
     * @param aIndexes  the indexes the documents go to
     */
    public SearchReportingService(String aEndpoint, SearchIndexes aIndexes) throws IOException {
        URI uri = URI.create(aEndpoint);
        indexes = aIndexes;
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        String base = uri.getPath() == null || uri.getPath().equals("/") ? "" : uri.getPath();
        server.createContext(base + "/model", this::model);
        server.createContext(base + "/documents/", this::documents);
        server.start();
    }

    /** The published models by name (their JSON). */
    public synchronized Map<String, JsonNode> getModels() {
        return new LinkedHashMap<>(models);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void model(HttpExchange aExchange) throws IOException {
        if (!authorized(aExchange)) {
            return;
        }
        JsonNode request;
        try (InputStream in = aExchange.getRequestBody()) {
            request = JSON.readTree(in);
        } catch (IOException e) {
            request = null;
        }
        if (request == null || !request.hasNonNull("operation")) {
            error(aExchange, "InvalidSyntax", "ERR_INVALID_REQUEST_BODY", "The request body is not a model operation");
            return;
        }
        ObjectNode data = JSON.createObjectNode();
        switch (request.get("operation").asText()) {
            case "publish":
                JsonNode model = request.path("model");
                String name = model.path("name").asText("");
                if (name.isEmpty()) {
                    error(aExchange, "ValidationError", "ERR_MISSING_MODEL_NAME", "The model has no name");
                    return;
                }
                synchronized (this) {
                    if (model.path("classes").size() == 0) {
                        models.remove(name);
                    } else {
                        models.put(name, model);
                    }
                }
                data.putObject("publishModel").put("name", name).put("classes", model.path("classes").size());
                break;
            case "delete":
                synchronized (this) {
                    data.putObject("deleteModels").put("deleted", models.size());
                    models.clear();
                }
                break;
            default:
                error(aExchange, "ValidationError", "ERR_UNKNOWN_OPERATION", "Unknown operation " + request.get("operation").asText());
                return;
        }
        ObjectNode reply = JSON.createObjectNode();
        reply.set("data", data);
        reply.putArray("errors");
        reply(aExchange, 200, reply);
    }

    private void documents(HttpExchange aExchange) throws IOException {
        if (!authorized(aExchange)) {
            return;
        }
        String index = aExchange.getRequestURI().getPath().substring(aExchange.getRequestURI().getPath().lastIndexOf('/') + 1);
        ObjectNode reply = JSON.createObjectNode();
        if ("DELETE".equals(aExchange.getRequestMethod())) {
            String query = aExchange.getRequestURI().getQuery();
            String className = query != null && query.startsWith("class=") ? query.substring("class=".length()) : "";
            reply.put("deleted", indexes.exists(index) ? indexes.deleteByClass(index, className) : 0);
            reply(aExchange, 200, reply);
            return;
        }
        JsonNode documents;
        try (InputStream in = aExchange.getRequestBody()) {
            documents = JSON.readTree(in);
        } catch (IOException e) {
            documents = null;
        }
        if (documents == null || !documents.isArray()) {
            error(aExchange, "InvalidSyntax", "ERR_INVALID_REQUEST_BODY", "The request body is not an array of documents");
            return;
        }
        ArrayNode failures = reply.putArray("failures");
        int indexed = 0;
        for (JsonNode document : documents) {
            String id = document.path(SearchIndexes.ID).asText("");
            if (id.isEmpty()) {
                failures.addObject().put("id", "").put("error", "A document without " + SearchIndexes.ID);
                continue;
            }
            indexes.put(index, id, document.toString());
            indexed++;
        }
        reply.put("indexed", indexed);
        reply(aExchange, 200, reply);
    }

    /** A bearer JWT that is readable and not expired; otherwise answers 401. */
    private boolean authorized(HttpExchange aExchange) throws IOException {
        String auth = aExchange.getRequestHeaders().getFirst("Authorization");
        try {
            if (auth != null && auth.startsWith("Bearer ")) {
                Date expiry = SignedJWT.parse(auth.substring("Bearer ".length()).trim()).getJWTClaimsSet().getExpirationTime();
                if (expiry != null && expiry.after(new Date())) {
                    return true;
                }
            }
        } catch (java.text.ParseException e) {
            // refused below
        }
        ObjectNode reply = JSON.createObjectNode().put("message", "Unauthorized");
        reply(aExchange, 401, reply);
        return false;
    }

    private void error(HttpExchange aExchange, String aClassification, String aSubCode, String aMessage) throws IOException {
        ObjectNode reply = JSON.createObjectNode();
        reply.putNull("data");
        ObjectNode error = reply.putArray("errors").addObject();
        error.put("message", aMessage);
        ObjectNode extensions = error.putObject("extensions");
        extensions.put("classification", aClassification);
        extensions.putArray("errors").addObject().put("subCode", aSubCode).put("userMessage", aMessage);
        reply(aExchange, 200, reply);
    }

    private static void reply(HttpExchange aExchange, int aStatus, JsonNode aBody) throws IOException {
        ServiceJwtGateway.reply(aExchange, aStatus, aBody.toString());
    }
}
