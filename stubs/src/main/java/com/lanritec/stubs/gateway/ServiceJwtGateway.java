// Stand-in for the API gateway that hands out service JWTs: a loopback HTTP server that answers a
// SigV4-signed GET with a JWT it signs itself, carrying the exp and prefix claims of its settings.
package com.lanritec.stubs.gateway;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;

public class ServiceJwtGateway implements AutoCloseable {
    private final HttpServer server;
    private final MACSigner signer;
    private final String prefix;
    private final Duration lifetime;

    /**
     * @param aAddress loopback address and port to listen on
     * @param aPrefix  the prefix claim of the tokens, or null for tokens without one
     * @param aLifetime time from issue to the exp claim
     */
    public ServiceJwtGateway(InetSocketAddress aAddress, String aPrefix, Duration aLifetime) throws IOException, JOSEException {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        signer = new MACSigner(secret);
        prefix = aPrefix;
        lifetime = aLifetime;
        server = HttpServer.create(aAddress, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange aExchange) throws IOException {
        String auth = aExchange.getRequestHeaders().getFirst("Authorization");
        if (!"GET".equals(aExchange.getRequestMethod()) || auth == null || !auth.startsWith("AWS4-HMAC-SHA256 Credential=")) {
            reply(aExchange, 403, "{\"message\":\"Missing Authentication Token\"}");
            return;
        }
        try {
            reply(aExchange, 200, "\"" + issue() + "\"");
        } catch (JOSEException e) {
            reply(aExchange, 500, "{\"message\":\"" + e.getMessage() + "\"}");
        }
    }

    private String issue() throws JOSEException {
        Date now = new Date();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().jwtID(UUID.randomUUID().toString()).issueTime(now)
                .expirationTime(new Date(now.getTime() + lifetime.toMillis()));
        if (prefix != null) {
            claims.claim("prefix", prefix);
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims.build());
        jwt.sign(signer);
        return jwt.serialize();
    }

    /** Answers the exchange with the status and the JSON body (the loopback servers' one way to reply). */
    public static void reply(HttpExchange aExchange, int aStatus, String aBody) throws IOException {
        byte[] body = aBody.getBytes(StandardCharsets.UTF_8);
        aExchange.getResponseHeaders().set("Content-Type", "application/json");
        aExchange.sendResponseHeaders(aStatus, body.length);
        try (OutputStream out = aExchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
