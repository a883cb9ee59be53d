/*
 * Builds one test node for the presence tests. It creates a fresh Guice injector over the platform
 * module, applies dynamic settings from key and value pairs, points the engine at them and makes a
 * thread current. It then empties both presence tables, optionally starts a cluster member, and
 * starts presence last, so settings and clean tables are in place first. The helpers log in
 * browser requestors and read a session row as state@node, and close stops presence and then any
 * cluster member.
 */
package com.lanritec.platform.presence;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.cluster.internal.ClusterProvider;
import com.lanritec.stubs.engine.EngineRequestor;
import com.lanritec.stubs.engine.JdbcDataProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/** The node's injector with presence started on clean presence tables. */
class PresenceTestSupport {
    final Injector injector;
    final SystemSettings settings;
    final PRThread thread;
    final PresenceServiceImpl presence;
    final PRSessionProviderForModules sessions;
    /**
     * The node's unique id, used both as the cluster member's name and as the node value the tests
     * expect in session rows.
     */
    final String nodeId;

    /**
     * Set only when a cluster is asked for, and null otherwise, which close checks.
     */
    ClusterProvider cluster;

    /** aSettings: owner/name, value pairs set before presence starts. */
    PresenceTestSupport(String... aSettings) throws Exception {
        // Delegates with no cluster member.
        this(false, aSettings);
    }

    /** aWithCluster: the cluster member starts before presence, as on the node. */
    PresenceTestSupport(boolean aWithCluster, String... aSettings) throws Exception {
        // A thread left current by an earlier node has its database work rolled back before the
        // new node is built.
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        injector = Guice.createInjector(new PlatformModule());
        settings = injector.getInstance(SystemSettings.class);
        // Arguments come in pairs of key and value, and each key is split at its first slash:
        // operatorpresence/maxActiveBrowserSessions gives owner operatorpresence and name
        // maxActiveBrowserSessions.
        for (int i = 0; i < aSettings.length; i += 2) {
            int slash = aSettings[i].indexOf('/');
            settings.setDynamic(aSettings[i].substring(0, slash), aSettings[i].substring(slash + 1), aSettings[i + 1]);
        }
        // The engine is pointed at this injector's settings object, so the values just set are the
        // ones read later.
        PREngineProvider.setExec(() -> settings);
        thread = injector.getInstance(PRThread.class);
        // Makes the new thread current; the next node's constructor finds it here and rolls it
        // back.
        ThreadContainer.set(thread);
        try (Connection connection = data().connect(); Statement statement = connection.createStatement()) {
            // Both tables are emptied before presence starts, so rows left by earlier tests cannot
            // be counted or returned.
            statement.execute("DELETE FROM pr_data_op_session");
            statement.execute("DELETE FROM pr_data_op_custom");
        }
        sessions = injector.getInstance(PRSessionProviderForModules.class);
        nodeId = injector.getInstance(PegaNode.class).getNodeUniqueID();
        if (aWithCluster) {
            cluster = injector.getInstance(ClusterProvider.class);
            // The local member is named after the node id before it starts.
            cluster.setNameForLocalMember(nodeId);
            cluster.start(injector.getInstance(ClusterConfiguration.class));
        }
        presence = injector.getInstance(PresenceServiceImpl.class);
        // Started last, once settings, clean tables and any cluster member are in place.
        presence.start();
    }

    JdbcDataProvider data() {
        // The cast expects the injector to bind the data provider to the JDBC stub.
        return (JdbcDataProvider) injector.getInstance(PRDataProviderForModules.class);
    }

    /** A browser requestor authenticated as the operator (its session is added). */
    EngineRequestor login(String aOperatorId) {
        // Each call makes a new browser requestor, so the same operator can log in several times
        // and hold several sessions.
        EngineRequestor requestor = (EngineRequestor) sessions.createRequestor("BROWSER");
        requestor.authenticate(aOperatorId, aOperatorId + " User");
        return requestor;
    }

    /** The session row's state and node, "state@node"; null when there is no row. */
    String row(String aRequestorId) throws Exception {
        try (Connection connection = data().connect();
             PreparedStatement statement = connection.prepareStatement("SELECT pxstate, pxnodeid FROM pr_data_op_session WHERE pzrequestorid = ?")) {
            statement.setString(1, aRequestorId);
            try (ResultSet rs = statement.executeQuery()) {
                // Only the first matching row is read, and no row gives null.
                return rs.next() ? rs.getInt(1) + "@" + rs.getString(2) : null;
            }
        }
    }

    void close() {
        // Presence stops first, then the cluster member if one was started.
        presence.stop();
        if (cluster != null) {
            cluster.shutdown();
        }
    }
}
