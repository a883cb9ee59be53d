/*
 * Checks the application alias cache against application records written to the database. setUp
 * binds a fresh thread to the thread container, empties the application table over a direct JDBC
 * connection, registers one tenant hash under a tenant name, and then takes the cache. Records are
 * saved as Rule-Application pages and committed, and the cache sees them only after
 * loadApplications or invalidateAppAliasEntry. Lookups go by tenant name and alias; records with
 * an empty tenant id are found under "shared".
 */
package com.lanritec.platform.web.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.PlatformModule;
import com.lanritec.stubs.engine.JdbcDataProvider;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** WEB-1: the application alias cache over the application records in the database. */
class AppAliasCacheImplTest {
    private PRThread thread;
    private AppAliasCache cache;

    @BeforeEach
    void setUp() throws Exception {
        Injector injector = Guice.createInjector(new PlatformModule());
        thread = injector.getInstance(PRThread.class);
        // The thread is bound before any database work, because application() saves and commits
        // through this thread.
        ThreadContainer.set(thread);
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
             Statement statement = connection.createStatement()) {
            // Clears records left by earlier tests, so each test sees only the applications it
            // saves itself.
            statement.execute("DELETE FROM pr4_rule_application");
        }
        // Maps the hash "h-acme" to the tenant name used in lookups; "h-unknown" is never
        // registered, so its record belongs to no tenant the tests can query.
        injector.getInstance(PRSessionProviderForModules.class).getTenantInformationCache().register("h-acme", "Acme");
        cache = injector.getInstance(AppAliasCache.class);
    }

    /**
     * The insert key is built from the upper-cased name and a fixed version, e.g. "OrderEntry"
     * gives "RULE-APPLICATION ORDERENTRY 01.01.01". Saving the same name twice therefore writes
     * the same key again, which the invalidate test relies on.
     */
    private void application(String aName, String aAlias, String aTenantHash, boolean aDxAPI) {
        ClipboardPage page = thread.createPage("Rule-Application", "");
        page.putString("pzInsKey", "RULE-APPLICATION " + aName.toUpperCase() + " 01.01.01");
        page.putString("pyProductName", aName);
        page.putString("pyProductVersion", "01.01.01");
        page.putString("pyProductAlias", aAlias);
        page.putString("pxUseDXAPI", Boolean.toString(aDxAPI));
        page.putString("pzTenantId", aTenantHash);
        thread.getDatabase().save(page, false, false);
        thread.getDatabase().commit();
    }

    /**
     * Returns the application name for the tenant and alias, or null when the cache has no entry.
     */
    private String application(String aTenant, String aAlias) {
        return cache.getAliasInfo(aTenant, aAlias).map(AppAliasInfo::getApplicationName).orElse(null);
    }

    @Test
    void aliasesPerTenant() {
        application("OrderEntry", "Orders", "", false);
        application("My App", "", "h-acme", true);
        application("Lost", "lost", "h-unknown", false);
        cache.loadApplications();

        // Alias, tenant name and application name all match regardless of case, and the cache
        // hands names back in lower case.
        assertEquals("orderentry", application("shared", "ORDERS"));
        assertEquals("orders", cache.getAliasInfo("SHARED", "orders").get().getAliasName());
        assertEquals("orderentry", application("shared", "OrderEntry"));
        // "my app" is not a plain identifier: its identifier is its Base64 form, found as given
        assertEquals("my app", application("acme", "bXkgYXBw"));
        assertTrue(cache.getAliasInfo("acme", "bXkgYXBw").get().isDxAPIAllowed());
        // Entries are kept per tenant, so the acme application is not visible under "shared".
        assertFalse(cache.getAliasInfo("shared", "bXkgYXBw").isPresent());
        assertFalse(cache.getAliasInfo("nowhere", "orders").isPresent());
        // A blank alias finds nothing, and neither does the alias of the record whose tenant hash
        // was never registered.
        assertFalse(cache.getAliasInfo("shared", " ").isPresent());
        assertFalse(cache.getAliasInfo("shared", "lost").isPresent());
    }

    @Test
    void dotsAndUnderscoresAreStrippedFromTheIdentifier() {
        application("My_App.v2", "", "", false);
        cache.loadApplications();
        // "My_App.v2" loses its dots and underscores and is lower-cased, giving "myappv2"; the raw
        // name is not an identifier.
        assertEquals("my_app.v2", application("shared", "myappv2"));
        assertFalse(cache.getAliasInfo("shared", "my_app.v2").isPresent());
    }

    @Test
    void invalidatingReloadsTheApplicationAndKeepsDxAPIOnlyFromCurrentRecords() {
        application("OrderEntry", "Orders", "", true);
        cache.loadApplications();
        // Same name, so the same key: the stored record now has alias "Sales" and DX API off.
        // Invalidating that key for "shared" reloads it without a full load.
        application("OrderEntry", "Sales", "", false);
        cache.invalidateAppAliasEntry("shared", "RULE-APPLICATION ORDERENTRY 01.01.01");

        assertFalse(cache.getAliasInfo("shared", "orders").isPresent());
        assertEquals("orderentry", application("shared", "sales"));
        assertFalse(cache.getAliasInfo("shared", "sales").get().isDxAPIAllowed());
    }
}
