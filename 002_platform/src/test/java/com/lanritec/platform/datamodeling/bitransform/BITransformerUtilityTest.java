/*
 * Tests turning a data model page into BI JSON. model() builds a Work-Claim page with a scalar, a
 * two-level embedded page and a two-page list, and the tests parse the transformer's output with
 * Jackson. They check that an explicit depth reaches nested pages, that the one-argument form
 * stops sooner, and that null input fails. They also check that an app-model override sets the
 * data table name, replaces a value and leaves Customer out.
 */
package com.lanritec.platform.datamodeling.bitransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.priv.datamodeling.pojo.BIAppModelOverride;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.PlatformModule;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** DMOD-1: an app data model page to BI JSON. */
class BITransformerUtilityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own injector and utility.
     */
    private final Injector injector = Guice.createInjector(new PlatformModule());

    private ClipboardPage model() {
        ClipboardPage page = injector.getInstance(PRThread.class).createPage("Work-Claim", "Model");
        page.putString("Status", "Open");
        page.getProperty("Customer.Name").setValue("Ann");
        page.getProperty("Customer.Address.City").setValue("Oslo");
        page.getProperty("Items(1).Code").setValue("A");
        page.getProperty("Items(2).Code").setValue("B");
        return page;
    }

    @Test
    void transformsEmbeddedPagesAndListsDownToTheDepth() throws Exception {
        BITransformerUtility utility = injector.getInstance(BITransformerUtility.class);
        ClipboardPage page = model();
        // With depth 2, City two pages down is present; the one-argument form below keeps
        // Customer.Name but not Address.
        JsonNode json = new ObjectMapper().readTree(utility.transform(page, 2));
        assertEquals("Work-Claim", json.get("className").asText());
        JsonNode properties = json.get("properties");
        assertEquals("Open", properties.get("Status").asText());
        assertEquals("Oslo", properties.at("/Customer/properties/Address/properties/City").asText());
        // JSON pointers index arrays from zero, so /Items/1 is the page set as Items(2), with code
        // B.
        assertEquals("B", properties.at("/Items/1/properties/Code").asText());
        // The utility keeps the page it just transformed as the same object.
        assertSame(page, utility.getPublishedDataModelPage());

        JsonNode shallow = new ObjectMapper().readTree(utility.transform(page)).get("properties");
        assertEquals("Ann", shallow.at("/Customer/properties/Name").asText());
        assertFalse(shallow.at("/Customer/properties").has("Address"));
        assertThrows(PRRuntimeException.class, () -> utility.transform(null));
    }

    @Test
    void appliesTheAppModelOverrides() throws Exception {
        BITransformerUtility utility = injector.getInstance(BITransformerUtility.class);
        utility.addBIAppModelOverride(new BIAppModelOverride(Map.of("Work-Claim", List.of("Status")), "pxUpdateDateTime",
                "claims", Map.of("Status", "Resolved")));
        // A null override is accepted without an exception.
        utility.addBIAppModelOverride(null);
        JsonNode json = new ObjectMapper().readTree(utility.transform(model()));
        assertEquals("claims", json.get("dataTableName").asText());
        assertEquals("Resolved", json.at("/properties/Status").asText());
        // The output has the table name claims and Status replaced by Resolved, and it has no
        // Customer property.
        assertFalse(json.get("properties").has("Customer"));
    }
}
