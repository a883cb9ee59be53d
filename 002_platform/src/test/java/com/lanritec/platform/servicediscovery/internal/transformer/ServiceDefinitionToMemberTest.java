/*
 * Checks the MemberTransformer that PlatformModule binds from ServiceDefinition to Member. The
 * session id becomes the member's UUID, the part after "@" in the "process" meta value becomes the
 * hostname, and the address, port and version carry over. Missing fields fall back to defaults,
 * and a session id that is not a UUID is rejected.
 */
package com.lanritec.platform.servicediscovery.internal.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.MemberDefinition;
import com.lanritec.platform.serviceregistry.ServiceDefinition;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** DISC-1: registry services as discovery members. */
class ServiceDefinitionToMemberTest {
    /**
     * A field initializer, so each test instance gets its transformer from a new injector.
     */
    private final MemberTransformer<ServiceDefinition, Member> transformer =
            Guice.createInjector(new PlatformModule()).getInstance(Key.get(new TypeLiteral<MemberTransformer<ServiceDefinition, Member>>() { }));

    @Test
    void turnsServicesIntoMembers() {
        String session = UUID.randomUUID().toString();
        ServiceDefinition service = ServiceDefinition.builder("pega").sessionId(session).address("127.0.0.1").port(5701)
                .nodeId("n1").version("8.1").meta("process", "4242@host-1").tag("web").build();

        MemberDefinition member = (MemberDefinition) transformer.transform(service);
        assertEquals(UUID.fromString(session), member.getUuid());
        // Worked example: the process value "4242@host-1" yields the hostname "host-1".
        assertEquals("host-1", member.getHostname());
        assertEquals(5701, member.getPort());
        assertEquals("127.0.0.1", member.getInetAddress().getHostAddress());
        assertEquals("8.1", member.getServiceVersion());
        // Two definitions with the same session id collapse into a single member.
        assertEquals(1, transformer.transform(Arrays.asList(service, ServiceDefinition.builder(service).build())).size());

        MemberDefinition plain = (MemberDefinition) transformer.transform(ServiceDefinition.builder("pega").sessionId(session).build());
        // A definition with only a name and a session id falls back to hostname "localhost" and
        // port 0.
        assertEquals("localhost", plain.getHostname());
        assertEquals(0, plain.getPort());
        // "x" is not a UUID, so transform throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> transformer.transform(ServiceDefinition.builder("pega").sessionId("x").build()));
    }
}
