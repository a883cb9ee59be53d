/*
 * Drives JWTAccess through a real injector against a local gateway: fetching, caching, early
 * refetch, a token without a prefix claim, and a token that cannot be parsed.
 */
package com.lanritec.platform.securitycore.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.lanritec.platform.securitycore.JWTAccess;
import com.lanritec.platform.securitycore.JWTAccessException;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.stubs.gateway.ServiceJwtGateway;
import com.nimbusds.jwt.SignedJWT;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * SEC-1: the service JWT through the security core as the node's injector builds it. The build sets
 * SERVICE_AUTH_ENDPOINT_URL to the loopback gateway stand-in and dummy AWS credentials.
 */
class JWTAccessImplTest {

    /**
     * Starts the gateway on the host and port of SERVICE_AUTH_ENDPOINT_URL, issuing tokens with
     * the given prefix claim and lifetime; callers close it through try-with-resources.
     */
    private static ServiceJwtGateway gateway(String aPrefix, Duration aLifetime) throws Exception {
        URI url = URI.create(System.getenv("SERVICE_AUTH_ENDPOINT_URL"));
        return new ServiceJwtGateway(new InetSocketAddress(url.getHost(), url.getPort()), aPrefix, aLifetime);
    }

    /**
     * A new injector on each call gives each test its own singleton JWTAccess, so no cached token
     * carries over between tests.
     */
    private static JWTAccess jwtAccess() {
        return Guice.createInjector(new SecurityCoreModule()).getInstance(SecurityCore.class).getJWTAccess();
    }

    @Test
    void fetchesSignedTokenFromGatewayAndCachesIt() throws Exception {
        try (ServiceJwtGateway ignored = gateway("tenant-a/", Duration.ofHours(2))) {
            JWTAccess access = jwtAccess();
            // Enabled because the environment names an endpoint, so the module supplies the
            // gateway fetcher.
            assertTrue(access.isJWTAuthEnabled());
            String token = access.getTokenForServiceAccess();
            assertEquals("tenant-a/", SignedJWT.parse(token).getJWTClaimsSet().getClaim("prefix"));
            // The resources prefix is read from the token's prefix claim.
            assertEquals("tenant-a/", access.getResourcesPrefix());
            // A second call with two hours of lifetime left must return the cached token.
            assertEquals(token, access.getTokenForServiceAccess());
        }
    }

    @Test
    void refetchesTokenWithinThirtyMinutesOfExpiry() throws Exception {
        // A ten-minute lifetime is already inside the thirty-minute window, so every call fetches
        // a new token.
        try (ServiceJwtGateway ignored = gateway("tenant-a/", Duration.ofMinutes(10))) {
            JWTAccess access = jwtAccess();
            assertNotEquals(access.getTokenForServiceAccess(), access.getTokenForServiceAccess());
        }
    }

    @Test
    void tokenWithoutPrefixClaimIsRefused() throws Exception {
        // A null prefix makes the gateway issue tokens without a prefix claim.
        try (ServiceJwtGateway ignored = gateway(null, Duration.ofHours(2))) {
            JWTAccessException e = assertThrows(JWTAccessException.class, () -> jwtAccess().getResourcesPrefix());
            assertTrue(e.getMessage().contains("prefix claim"));
        }
    }

    @Test
    void unparsableTokenIsRefused() {
        // Builds JWTAccessImpl directly with the hard-coded fetcher, so the token comes from this
        // system property rather than from any gateway.
        System.setProperty(HardCodedJWTFetcher.HARD_CODED_JWT_FOR_TESTING, "not-a-jwt");
        try {
            JWTAccessException e = assertThrows(JWTAccessException.class,
                    () -> new JWTAccessImpl(new HardCodedJWTFetcher()).getTokenForServiceAccess());
            assertEquals("Failed to parse JWT", e.getMessage());
        } finally {
            // Clearing in finally keeps the property from reaching later tests in the same JVM.
            System.clearProperty(HardCodedJWTFetcher.HARD_CODED_JWT_FOR_TESTING);
        }
    }
}
