// Stand-in for an OAuth2 authorization server's token endpoint: a loopback HTTP server that answers a
// client credentials or refresh token request (form POST; client authentication by a Basic header
// or client_id / client_secret in the form) of a registered client with an access token it issues,
// plus a refresh token, and refuses a wrong secret or an unknown refresh token. A refresh token is
// used once.
package com.lanritec.stubs.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.lanritec.stubs.gateway.ServiceJwtGateway.reply;

public class OAuth2TokenEndpoint implements AutoCloseable {
    private final HttpServer server;
    private final Duration lifetime;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    /**
     * @param aAddress  loopback address and port to listen on; requests go to any path
     * @param aLifetime the expires_in of the tokens
     */
    public OAuth2TokenEndpoint(InetSocketAddress aAddress, Duration aLifetime) throws IOException {
        lifetime = aLifetime;
        server = HttpServer.create(aAddress, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void register(String aClientId, String aSecret) {
        secrets.put(aClientId, aSecret);
    }

    /** Whether the endpoint issued the access token. */
    public boolean isIssued(String aAccessToken) {
        return accessTokens.contains(aAccessToken);
    }

    private void handle(HttpExchange aExchange) throws IOException {
        if (!"POST".equals(aExchange.getRequestMethod())) {
            reply(aExchange, 405, "{\"error\":\"invalid_request\"}");
            return;
        }
        Map<String, String> form = parse(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String clientId = form.get("client_id");
        String secret = form.get("client_secret");
        String auth = aExchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            clientId = decode(pair[0]);
            secret = pair.length > 1 ? decode(pair[1]) : "";
        }
        if (clientId == null || secret == null || !secret.equals(secrets.get(clientId))) {
            reply(aExchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String grant = form.getOrDefault("grant_type", "");
        if (grant.equals("refresh_token")) {
            String refresh = form.get("refresh_token");
            if (refresh == null || !clientId.equals(refreshTokens.remove(refresh))) {
                reply(aExchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
        } else if (!grant.equals("client_credentials")) {
            reply(aExchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String access = token();
        String refresh = token();
        accessTokens.add(access);
        refreshTokens.put(refresh, clientId);
        reply(aExchange, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"expires_in\":" + lifetime.getSeconds()
                + ",\"refresh_token\":\"" + refresh + "\"}");
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> parse(String aForm) {
        Map<String, String> form = new HashMap<>();
        for (String pair : aForm.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return form;
    }

    private static String decode(String aValue) {
        return URLDecoder.decode(aValue, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
