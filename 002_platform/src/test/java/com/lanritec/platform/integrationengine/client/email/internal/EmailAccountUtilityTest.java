/*
 * Tests the email account utility against a database-backed engine stub. It covers building an
 * account page from a stored account record, from a parameter map and from a correspondence page,
 * resolving encrypted and indirect passwords, and fetching OAuth2 client-credentials tokens from a
 * local token endpoint. Each test gets a fresh injector and thread, set as the current thread
 * context so the utility's static calls can find it. The account and authentication-profile tables
 * are emptied first, so each test sees only the records it saves.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.integrationcore.client.email.EmailClientRuntimeException;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.client.email.PegaEmailError;
import com.lanritec.platform.integrationengine.client.email.PegaEmailException;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;
import com.lanritec.platform.securitycore.encryption.internal.factory.EncryptionFactory;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.oauth.OAuth2TokenEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MAIL-3: email accounts from records, maps and correspondence; OAuth2 tokens; validation errors. */
class EmailAccountUtilityTest {
    private Injector injector;
    private PRThread thread;
    private PublicAPI tools;

    @BeforeEach
    void setUp() throws Exception {
        injector = Guice.createInjector(new SecurityCoreModule(), new PlatformModule());
        thread = injector.getInstance(PRThread.class);
        // The utility's static methods reach the engine through the current thread context, so the
        // thread must be set before any of them runs.
        ThreadContainer.set(thread);
        tools = thread.getPublicAPI();
        // Empties both tables on a direct JDBC connection so records from earlier tests cannot
        // satisfy a lookup.
        try (Connection connection = ((JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class)).connect();
             Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM pr_data_emailaccount");
            statement.execute("DELETE FROM pr_data_admin_authprofile");
        }
    }

    private void save(ClipboardPage aPage) {
        // Committed at once, so the record is in the database before the code under test reads it.
        thread.getDatabase().save(aPage, false, false);
        thread.getDatabase().commit();
    }

    private static String sender(ClipboardPage aAccount, String aProperty) {
        // Every built account keeps its connection settings on the embedded pyEmbedSenderProtocol
        // page, so assertions read from there.
        return aAccount.getProperty("pyEmbedSenderProtocol").getStringValue(aProperty);
    }

    @Test
    void buildFromAnAccountRecord() {
        ClipboardPage record = thread.createPage("Data-EmailAccount", "");
        record.putString("pyAccountType", "Notify");
        record.putString("pyAccountName", "Support");
        record.putString("pyHost", "mail.example.test");
        record.putString("pyEmailAddress", "support@example.test");
        record.putString("pySMTPPort", "587");
        record.putString("pyUseSSL", "true");
        save(record);

        // Looked up by account name alone. The stored fields are copied onto the sender page, and
        // the protocol is set to "smtp".
        ClipboardPage account = new EmailAccountUtility().validateEmailAccount(tools, "Support");
        assertEquals("smtp", sender(account, "pySenderProtocol"));
        assertEquals("mail.example.test", sender(account, "pyHost"));
        assertEquals("support@example.test", sender(account, "pyEmailAddress"));
        assertEquals("587", sender(account, "pySMTPPort"));
        assertEquals("true", sender(account, "pyUseSSL"));
        // A page that is already an account is returned as the same instance, not rebuilt.
        assertSame(account, EmailAccountUtility.buildEmailAccountFromAccountPage(account));
    }

    @Test
    void validationReportsTheCodesErrors() {
        // An unknown name gives INVALID_EMAIL_ACCOUNT, but a record that exists without host or
        // address gives IllegalArgumentException instead.
        PegaEmailException unknown = assertThrows(PegaEmailException.class, () -> new EmailAccountUtility().validateEmailAccount(tools, "Nobody"));
        assertEquals(PegaEmailError.INVALID_EMAIL_ACCOUNT, unknown.getError());

        ClipboardPage record = thread.createPage("Data-EmailAccount", "");
        record.putString("pyAccountType", "Notify");
        record.putString("pyAccountName", "NoSender");
        save(record);
        assertThrows(IllegalArgumentException.class, () -> new EmailAccountUtility().validateEmailAccount(tools, "NoSender"));

        ClipboardPage account = EmailAccountUtility.buildEmailAccountFromMap(tools, Map.of("smtpHost", "mail.example.test", "From", "a@example.test"));
        // With false and no key store instance the check fails with INVALID_SIGNING_DATA. Passing
        // true lets the same account through, and naming a key store on the sender page lets false
        // through as well.
        PegaEmailException signing = assertThrows(PegaEmailException.class, () -> EmailAccountUtility.validateforSigning(false, tools, account));
        assertEquals(PegaEmailError.INVALID_SIGNING_DATA, signing.getError());
        assertDoesNotThrow(() -> EmailAccountUtility.validateforSigning(true, tools, account));
        account.getProperty("pyEmbedSenderProtocol").getProperty("pyKeyStoreInstance").setValue("SigningKeys");
        assertDoesNotThrow(() -> EmailAccountUtility.validateforSigning(false, tools, account));
    }

    @Test
    void buildFromAMap() {
        // Copied into a HashMap because the test later changes and removes entries, which Map.of
        // would refuse.
        Map<String, String> params = new HashMap<>(Map.of("smtpHost", "mail.example.test", "smtpPort", "0", "UseSSL", "TRUE",
                "From", "orders@example.test", "FromUsername", "", "Password", "secret"));
        ClipboardPage account = EmailAccountUtility.buildEmailAccountFromMap(tools, params);
        assertEquals("mail.example.test", sender(account, "pyHost"));
        // A port of "0" is stored as an empty string, not as "0"; a real port such as 587 is kept
        // as given.
        assertEquals("", sender(account, "pySMTPPort"));
        // The empty FromUsername falls back to the From address.
        assertEquals("orders@example.test", sender(account, "pySMTPUserName"));
        assertEquals("secret", sender(account, "pyPassword"));
        // "TRUE" is normalized to lower case.
        assertEquals("true", sender(account, "pyUseSSL"));

        params.put("smtpPort", "587");
        assertEquals("587", sender(EmailAccountUtility.buildEmailAccountFromMap(tools, params), "pySMTPPort"));
        params.remove("smtpHost");
        // Without smtpHost no account is built, and null is returned rather than an exception.
        assertNull(EmailAccountUtility.buildEmailAccountFromMap(tools, params));
    }

    @Test
    void buildFromACorrespondencePage() {
        ClipboardPage correspondence = thread.createPage("Data-Corr-Email", "");
        correspondence.putString("pysmtpHost", "mail.example.test");
        correspondence.putString("pyFrom", "cases@example.test");
        // A blank user ID falls back to pyFrom, as asserted below.
        correspondence.putString("pyFromUserID", " ");
        // A value beginning with "=" names another property on the page, so the password is read
        // from pyMailPassword.
        correspondence.putString("pyFromPassword", "=pyMailPassword");
        correspondence.putString("pyMailPassword", "from-page");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Debug is raised on the client logger and stderr is captured to see the logged account.
        // The finally block restores both so later tests are unaffected.
        LogHelper.setLoggerLevel(PegaEmailClient.class.getName(), "DEBUG");
        System.setErr(new PrintStream(log, true));
        ClipboardPage account;
        try {
            account = EmailAccountUtility.buildEmailAccountFrom(tools, correspondence);
        } finally {
            System.setErr(err);
            LogHelper.setLoggerLevel(PegaEmailClient.class.getName(), "INFO");
        }
        // the debug line shows the account without its password
        assertTrue(log.toString().contains("cases@example.test") && !log.toString().contains("from-page"));
        assertEquals("mail.example.test", sender(account, "pyHost"));
        assertEquals("cases@example.test", sender(account, "pySMTPUserName"));
        assertEquals("from-page", sender(account, "pyPassword"));

        correspondence.putPage("pyEmailAccount", account);
        // The setUp step emptied the tables, so no stored account matches this key. The asserted
        // host therefore comes from the embedded page itself.
        correspondence.getProperty("pyEmailAccount").getPageValue().putString("pzInsKey", "DATA-EMAILACCOUNT NOTIFY!SUPPORT");
        assertEquals("mail.example.test", sender(EmailAccountUtility.buildEmailAccountFrom(tools, correspondence), "pyHost"));
        assertThrows(IllegalArgumentException.class, () -> EmailAccountUtility.buildEmailAccountFrom(tools, null));
    }

    @Test
    void aStoredPasswordIsReadBack() {
        // Encrypted with the default configuration, so resolvePassword must decrypt it to get
        // "s3cret" back.
        String stored = injector.getInstance(EncryptionFactory.class).create(EncryptionConfig.getDefaultConfig()).encrypt(null, "s3cret");
        ClipboardPageAPI account = (ClipboardPageAPI) thread.createPage("Data-EmailAccount", "");
        account.putString("pyPassword", stored);
        account.putString("pyAlias", "=pyPassword");
        PRSessionProviderForModules sessions = injector.getInstance(PRSessionProviderForModules.class);
        assertEquals("s3cret", EmailAccountUtility.resolvePassword("pyPassword", account, sessions.createRequestor("BATCH")));
        // The alias holds "=pyPassword" and is followed to the encrypted property, giving the same
        // plain text.
        assertEquals("s3cret", EmailAccountUtility.resolvePassword("pyAlias", account, sessions.createRequestor("BATCH")));
        // A blank property name yields an empty password rather than an error.
        assertEquals("", EmailAccountUtility.resolvePassword(" ", account, sessions.createRequestor("BATCH")));
    }

    private void authProfile(String aName, String aSecret, String aAddress) {
        ClipboardPage profile = thread.createPage("Data-Admin-Security-AuthenticationProfile", "");
        profile.putString("pyProfileName", aName);
        ClipboardPage context = profile.getPage("pzAuthenticationContext");
        // Client-credentials grant: the client ID and secret are sent in the Authorization header
        // to the token URL on the given host:port.
        context.putString("pyGrantType", "ClientCredentials");
        context.putString("pyClientID", "mail-client");
        context.putString("pyClientSecret", aSecret);
        context.getPage("pyOAuth2ProviderInfo").putString("pyAccessTokenURL", "http://" + aAddress + "/token");
        context.getPage("pyOAuth2ProviderInfo").putString("pySendClientCredentialsAs", "AuthorizationHeader");
        save(profile);
    }

    @Test
    void anOAuth2AccountGetsItsTokenFromTheEndpoint() throws Exception {
        // The dynamic setting holds "host:port"; it is split so the stub endpoint listens where
        // the profiles will point.
        String address = injector.getInstance(SystemSettings.class).getDynamic("oauth2", "token.endpoint");
        String[] hostPort = address.split(":");
        // Tokens live one hour, so within this test a cached token stays valid; try-with-resources
        // closes the endpoint.
        try (OAuth2TokenEndpoint endpoint = new OAuth2TokenEndpoint(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), Duration.ofHours(1))) {
            // Only the secret "right" is registered, so the second profile's "wrong" secret is
            // rejected by the endpoint.
            endpoint.register("mail-client", "right");
            authProfile("MailOAuth", "right", address);
            authProfile("MailOAuthWrong", "wrong", address);
            IExecutable executable = (IExecutable) thread;

            ClipboardPage profile = EmailAccountUtility.openAuthProfilePage("MailOAuth", executable);
            String token = EmailAccountUtility.getAccessToken(executable, profile);
            assertTrue(endpoint.isIssued(token));
            // A second call returns the same cached token, while getFreshAccessToken below asks
            // the endpoint again and gets a different one.
            assertEquals(token, EmailAccountUtility.getAccessToken(executable, profile));
            String fresh = EmailAccountUtility.getFreshAccessToken(executable, profile);
            assertNotEquals(token, fresh);
            assertTrue(endpoint.isIssued(fresh));

            ClipboardPage wrong = EmailAccountUtility.openAuthProfilePage("MailOAuthWrong", executable);
            // The endpoint's invalid_client error surfaces in the runtime exception's message.
            assertTrue(assertThrows(PRRuntimeException.class, () -> EmailAccountUtility.getAccessToken(executable, wrong)).getMessage().contains("invalid_client"));
            assertEquals("Could not find Authentication profile: Missing",
                    assertThrows(EmailClientRuntimeException.class, () -> EmailAccountUtility.openAuthProfilePage("Missing", executable)).getMessage());
        }
    }
}
