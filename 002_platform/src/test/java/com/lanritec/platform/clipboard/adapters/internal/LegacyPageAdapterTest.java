/*
 * Tests the clipboard pages that the engine thread from the platform's Guice module creates. It
 * covers scalar values of several types, embedded pages and page lists made on first access, and
 * messages on pages and properties. It also covers JSON and stream round trips, copying, and
 * missing, empty or indirect values. Before each test, a fresh injector supplies a new thread,
 * which is installed in ThreadContainer and then creates the page Order of class Work-Order, so
 * each test starts from an empty page.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.PlatformModule;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** CLIP-1: clipboard pages made by the engine thread as the node installs it. */
class LegacyPageAdapterTest {
    private PRThread thread;
    private ClipboardPage page;

    @BeforeEach
    void installThread() {
        thread = Guice.createInjector(new PlatformModule()).getInstance(PRThread.class);
        // Installed before the page is made, so that code reaching ThreadContainer.get() during
        // the test finds this thread.
        ThreadContainer.set(thread);
        page = thread.createPage("Work-Order", "Order");
    }

    @Test
    void keepsScalarsOfEachType() {
        Date when = new Date(1_700_000_000_000L);
        page.putString("Name", "Ann");
        page.getProperty("Count").setValue(7);
        page.getProperty("Rate").setValue(2.5d);
        page.getProperty("Done").setValue(true);
        page.getProperty("Due").setValue(when);
        page.getProperty("Amount").setValue(new BigDecimal("12.30"));

        // The page must be the adapter, so the checks below exercise that class.
        assertTrue(page instanceof LegacyPageAdapter);
        // ".Name" with a leading dot reads the same property that was set as "Name".
        assertEquals("Ann", page.getString(".Name"));
        assertEquals(7, page.getInteger("Count"));
        assertEquals(2.5d, page.getDouble("Rate", false));
        assertTrue(page.getBoolean("Done"));
        assertEquals(when, page.getDate("Due"));
        assertEquals(new BigDecimal("12.30"), ((ClipboardPageAPI) page).getBigDecimal("Amount", false));
        assertEquals("Work-Order", page.getClassName());
        // A plain value reports mode 's', unlike 'S' for an embedded page and 'L' for a page list
        // in the tests below.
        assertEquals('s', page.getProperty("Name").getMode());
        // The page was created with the name Order, so the thread finds it under that name.
        assertEquals(page, thread.findPage("Order"));
    }

    @Test
    void createsEmbeddedPagesOnFirstAccess() {
        // Setting a three-level reference creates the Customer and Address pages on the way, with
        // no set-up beforehand.
        page.getProperty("Customer.Address.City").setValue("Oslo");

        assertEquals("Oslo", page.getPage("Customer").getPage("Address").getString("City"));
        assertEquals('S', page.getProperty("Customer").getMode());
        // The absolute reference puts the page name Order in front of the relative path.
        assertEquals("Order.Customer.Address.City", page.getProperty("Customer.Address.City").getAbsoluteReference());
    }

    @Test
    void keepsPageListsFromOne() {
        // Each <APPEND> adds a page at the end, giving indexes 1 and 2; index 3 is then the next
        // free slot and makes a third page.
        page.getProperty("Items(<APPEND>).Code").setValue("A");
        page.getProperty("Items(<APPEND>).Code").setValue("B");
        page.getProperty("Items(3).Code").setValue("C");

        ClipboardProperty items = page.getProperty("Items");
        assertEquals('L', items.getMode());
        assertEquals(3, items.size());
        assertEquals("B", page.getString("Items(2).Code"));
        assertEquals("C", page.getString("Items(<LAST>).Code"));
        // Indexes start at one: remove(1) drops the page with code A, so B moves to position 1 and
        // the size falls from 3 to 2.
        items.remove(1);
        assertEquals(2, items.size());
        assertEquals("B", items.getPageValue(1).getString("Code"));
        // With two pages left, index 5 is past the end, so reading it throws instead of creating a
        // page.
        assertThrows(IndexOutOfBoundsException.class, () -> page.getString("Items(5).Code"));
        // The keywords in lower case, as the new application's milestones write them.
        page.putString(".Items(<append>).Code", "D");
        // The lower-case append makes the size 3 again, and <last> returns the page it added.
        assertEquals(3, items.size());
        assertEquals("D", page.getString(".Items(<last>).Code"));
    }

    @Test
    void keepsMessagesOnPagesAndProperties() {
        page.addMessage("Order is incomplete");
        page.getProperty("Name").addMessage("Name is required");

        assertTrue(page.hasMessages());
        assertEquals("Name is required", page.getProperty("Name").getMessages());
        // The count covers the page's own message and the one on its Name property, two in all.
        assertEquals(2, page.getMessageCountAll());
        assertTrue(page.getMessagesAll().contains("Order is incomplete"));
        assertTrue(page.getMessagesAll().contains("Name is required"));
        page.clearMessages();
        assertFalse(page.hasMessages(true));
    }

    @Test
    void roundTripsJsonAndStreamForm() {
        page.putString("Name", "Ann");
        page.getProperty("Customer.City").setValue("Oslo");
        page.getProperty("Items(1).Code").setValue("A");
        // Tags(1) is a value in a list of strings rather than a page, read back with
        // getStringValue(1).
        page.getProperty("Tags(1)").setValue("red");

        ClipboardPage fromJson = thread.createPage("", "");
        fromJson.adoptJSONObject(page.getJSON(false));
        ClipboardPage fromStream = thread.createPage("", "");
        fromStream.adoptStreamForm(page.getStreamForm());

        // Both copies must give the same four values, so each form carries scalars, embedded
        // pages, page lists and value lists alike.
        for (ClipboardPage copy : new ClipboardPage[] {fromJson, fromStream}) {
            assertEquals("Ann", copy.getString("Name"));
            assertEquals("Oslo", copy.getString("Customer.City"));
            assertEquals("A", copy.getString("Items(1).Code"));
            assertEquals("red", copy.getProperty("Tags").getStringValue(1));
        }
        // Three arbitrary bytes are not a stream form, so adopting them throws InvalidStreamError.
        assertThrows(InvalidStreamError.class, () -> fromJson.adoptStreamForm(new byte[] {1, 2, 3}));
        // changed and formed again, an adopted page's stream holds its data, not the stream it came from too
        fromStream.putString("Name", "Bo");
        assertTrue(fromStream.getStreamForm().length < page.getStreamForm().length + 100);
    }

    @Test
    void copiesAndPutsAll() {
        page.putString("Name", "Ann");
        page.getProperty("Customer.City").setValue("Oslo");

        // Changing Name in the copy leaves the source's Name as it was, while the copy still holds
        // the embedded Customer page.
        ClipboardPage copy = page.copy();
        copy.putString("Name", "Bob");
        ClipboardPage target = thread.createPage("", "Target");
        target.putString("Kept", "yes");
        // putAll brings in the source's properties and keeps the target's own Kept property.
        target.putAll(page);

        assertEquals("Ann", page.getString("Name"));
        assertEquals("Bob", copy.getString("Name"));
        assertEquals("Oslo", copy.getString("Customer.City"));
        assertEquals("Ann", target.getString("Name"));
        assertEquals("Oslo", target.getString("Customer.City"));
        assertEquals("yes", target.getString("Kept"));
    }

    @Test
    void tellsMissingFromEmptyAndFollowsIndirectReferences() {
        page.putString("Empty", "");
        page.putString("Amount", "42");
        page.putString("Pointer", "=Amount");

        // A missing property gives null from getStringIfPresent but an empty string from
        // getString, while a property set to an empty string gives an empty string, not null.
        assertNull(page.getStringIfPresent("Missing"));
        assertEquals("", page.getStringIfPresent("Empty"));
        assertEquals("", page.getString("Missing"));
        // A value starting with = is followed as a reference: Pointer holds =Amount, so the
        // indirect read returns 42 from Amount.
        assertEquals("42", page.getStringIndirect("Pointer"));
    }
}
