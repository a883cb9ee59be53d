package com.lanritec.platform.indexer;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.indexer.internal.engine.facade.queue.IndexingQueueConsumer;
import com.lanritec.platform.indexer.internal.engine.facade.queue.IndexingQueueFacade;
import com.lanritec.platform.securitycore.internal.HardCodedJWTFetcher;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;
import com.lanritec.stubs.engine.QueueConsumer;
import com.lanritec.stubs.search.SearchIndexes;
import com.lanritec.stubs.srs.SearchReportingService;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

/**
 * The node's injector on the test database with the loopback SRS (port 18591) and a service JWT
 * that expires in the given time; the published models, the test's relevant records and case types
 * removed. Its static parts start the node the same way for the other indexing tests.
 */
public final class IndexingTestSupport implements AutoCloseable {
    public static final String SRS = "http://127.0.0.1:18591";

    public final Injector injector;
    public final PRThread thread;
    public final SearchReportingService srs;

    public IndexingTestSupport(long aTokenLifetimeMillis) throws Exception {
        useSrs(SRS, "idx/", aTokenLifetimeMillis);
        injector = startNode();
        thread = ThreadContainer.get();
        SystemSettings settings = injector.getInstance(SystemSettings.class);
        PREngineProvider.setExec(() -> settings);
        sql("DELETE FROM pr_sys_bi_publisheddatamodel; DELETE FROM pr_data WHERE pxobjclass = 'Data-Tag-RelevantRecord' AND pyclassname LIKE 'Idx-%';"
                + " DELETE FROM pr4_rule WHERE pyclassname LIKE 'Idx-%'");
        srs = new SearchReportingService(SRS, SearchIndexes.get());
    }

    /** Points the node at the loopback SRS of the url with a service JWT of the prefix that expires in the given time. */
    public static void useSrs(String aSrs, String aPrefix, long aTokenLifetimeMillis) throws Exception {
        System.setProperty("srs/endpoint", aSrs);
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().claim("prefix", aPrefix)
                .expirationTime(new Date(System.currentTimeMillis() + aTokenLifetimeMillis)).build());
        jwt.sign(new MACSigner("0123456789abcdef0123456789abcdef"));
        System.setProperty(HardCodedJWTFetcher.HARD_CODED_JWT_FOR_TESTING, jwt.serialize());
    }

    /** The node's injector, its engine thread made the current one (the previous thread's transaction rolled back). */
    public static Injector startNode() throws Exception {
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        Injector injector = Guice.createInjector(new SecurityCoreModule(), new PlatformModule());
        ThreadContainer.set(injector.getInstance(PRThread.class));
        return injector;
    }

    /** Registers the batch indexing queue as the node registers it. */
    public static void registerBatchQueue(Injector aInjector) {
        aInjector.getInstance(QueueProcessorRegistrar.class).register(IndexingQueueFacade.BATCH_QUEUE,
                new QueueProcessorConfig(IndexingQueueConsumer.ACTIVITY, null, false));
    }

    /** Processes the committed messages of the batch indexing queue on the injector's thread, as the node's queue consumer does; how many. */
    public static int consumeBatchQueue(Injector aInjector) {
        EngineThread thread = (EngineThread) aInjector.getInstance(PRThread.class);
        IndexingQueueConsumer requests = aInjector.getInstance(IndexingQueueConsumer.class);
        thread.getActivities().register(IndexingQueueConsumer.ACTIVITY, (aThread, aMessage, aParameters) -> {
            requests.consume(aMessage);
            return "";
        });
        QueueConsumer consumer = new QueueConsumer(thread, (JdbcDataProvider) aInjector.getInstance(PRDataProviderForModules.class),
                IndexingQueueFacade.BATCH_QUEUE, 100);
        int count = 0;
        while (consumer.consumeNext()) {
            count++;
        }
        return count;
    }

    /** Runs the SQL on a connection of its own. */
    public static void sql(Injector aInjector, String aSql) throws Exception {
        try (Connection connection = ((JdbcDataProvider) aInjector.getInstance(PRDataProviderForModules.class)).connect();
             Statement statement = connection.createStatement()) {
            statement.execute(aSql);
        }
    }

    public void sql(String aSql) throws Exception {
        sql(injector, aSql);
    }

    /** Saves and commits a record of the class with the properties (name, value, ...). */
    public void save(String aClassName, String... aValues) {
        ClipboardPage page = thread.createPage(aClassName, "");
        for (int i = 0; i < aValues.length; i += 2) {
            page.putString(aValues[i], aValues[i + 1]);
        }
        thread.getDatabase().save(page, false, false);
        thread.getDatabase().commit();
    }

    @Override
    public void close() {
        srs.close();
        System.clearProperty(HardCodedJWTFetcher.HARD_CODED_JWT_FOR_TESTING);
        System.clearProperty("srs/endpoint");
        PREngineProvider.setExec(null);
    }
}
