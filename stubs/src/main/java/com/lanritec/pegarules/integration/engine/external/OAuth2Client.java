// Stand-in for the engine's OAuth2 client of an authentication profile: asks the profile's token
// endpoint (pzAuthenticationContext.pyOAuth2ProviderInfo.pyAccessTokenURL) for a token with the
// client credentials grant, sending pyClientID / pyClientSecret as a Basic Authorization header
// (pySendClientCredentialsAs "AuthorizationHeader") or in the form. It keeps the token until its
// expiry and renews it with the refresh token it was given, when there is one.
package com.lanritec.pegarules.integration.engine.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class OAuth2Client {
    private static final String CLIENT_CREDENTIALS = "ClientCredentials";
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final ClipboardPage context;
    private String accessToken;
    private String refreshToken;
    private Instant expiry = Instant.MIN;

    public OAuth2Client(ClipboardPage aAuthenticationContext) {
        context = aAuthenticationContext;
    }

    /** The kept token while it has not expired, else a new one. */
    public synchronized String getAccessToken() {
        if (accessToken != null && Instant.now().isBefore(expiry)) {
            return accessToken;
        }
        return getFreshAccessToken();
    }

    /** A new token, whatever the expiry of the kept one. */
    public synchronized String getFreshAccessToken() {
        Map<String, String> form = new LinkedHashMap<>();
        if (refreshToken != null) {
            form.put("grant_type", "refresh_token");
            form.put("refresh_token", refreshToken);
        } else if (CLIENT_CREDENTIALS.equalsIgnoreCase(context.getString("pyGrantType"))) {
            form.put("grant_type", "client_credentials");
        } else {
            throw new PRRuntimeException("OAuth2 grant type not supported here: " + context.getString("pyGrantType"));
        }
        ClipboardPage provider = context.getPage("pyOAuth2ProviderInfo");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(provider.getString("pyAccessTokenURL")))
                .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/x-www-form-urlencoded");
        String clientId = context.getString("pyClientID");
        String secret = context.getString("pyClientSecret");
        if ("AuthorizationHeader".equals(provider.getString("pySendClientCredentialsAs"))) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (encode(clientId) + ":" + encode(secret)).getBytes(StandardCharsets.UTF_8)));
        } else {
            form.put("client_id", clientId);
            form.put("client_secret", secret);
        }
        String body = form.entrySet().stream().map(e -> encode(e.getKey()) + "=" + encode(e.getValue())).collect(Collectors.joining("&"));
        try {
            HttpResponse<String> response = HTTP.send(request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
            JsonNode json = new ObjectMapper().readTree(response.body());
            if (response.statusCode() != 200 || !json.hasNonNull("access_token")) {
                accessToken = null;
                refreshToken = null;
                throw new PRRuntimeException("OAuth2 token request failed (" + response.statusCode() + "): "
                        + json.path("error").asText("") + " " + json.path("error_description").asText(""));
            }
            accessToken = json.get("access_token").asText();
            if (json.hasNonNull("refresh_token")) {
                refreshToken = json.get("refresh_token").asText();
            }
            expiry = Instant.now().plusSeconds(json.path("expires_in").asLong(0));
            return accessToken;
        } catch (IOException e) {
            throw new PRRuntimeException("OAuth2 token request failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PRRuntimeException("OAuth2 token request interrupted");
        }
    }

    private static String encode(String aValue) {
        return URLEncoder.encode(aValue == null ? "" : aValue, StandardCharsets.UTF_8);
    }
}
