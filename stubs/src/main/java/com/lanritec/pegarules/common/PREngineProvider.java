// Stand-in for the engine's provider of its subsystems: hands out what the node installed at its start,
// and the integration engine.
package com.lanritec.pegarules.common;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.integration.engine.external.PRIntegrationEngineProvider;

public final class PREngineProvider {
    private static final PRIntegrationEngineProvider INTEGRATION = new PRIntegrationEngineProvider();
    private static volatile Exec exec;

    private PREngineProvider() {
    }

    /** The execution subsystem, as far as the platform asks it. */
    public interface Exec {
        SystemSettings getSettings();

        /** The dynamic system settings; the same settings. */
        default SystemSettings getSystemSettings() {
            return getSettings();
        }
    }

    public static void setExec(Exec aExec) {
        exec = aExec;
    }

    public static Exec getExec() {
        return exec;
    }

    /** The management subsystem: the health monitor that critical errors go to. */
    public interface Management {
        HealthMonitor getHealthMonitorService();
    }

    /** The health monitor as the engine reports to it. */
    public interface HealthMonitor {
        void processCriticalError(Throwable aErr);
    }

    private static volatile Management management;

    public static void setManagement(Management aManagement) {
        management = aManagement;
    }

    public static Management getManagement() {
        return management;
    }

    public static PRIntegrationEngineProvider getIntegrationEngine() {
        return INTEGRATION;
    }

    /** The session subsystem: its presence service. */
    public interface Session {
        com.lanritec.pegarules.session.external.presence.PresenceServiceInternal getPresenceService();

        /** A requestor of the descriptor's type, with threads of its own; give it back with returnRequestor. */
        default com.lanritec.pegarules.pub.context.PRRequestor borrowRequestor(com.lanritec.pegarules.session.external.authorization.RequestDescriptor aDescriptor) {
            return sessionProvider.get().borrowRequestor(aDescriptor);
        }

        default void returnThread(com.lanritec.pegarules.pub.context.PRThread aThread) {
            sessionProvider.get().returnThread(aThread);
        }

        default void returnRequestor(com.lanritec.pegarules.pub.context.PRRequestor aRequestor) {
            sessionProvider.get().returnRequestor(aRequestor);
        }

        /** The thread's initial executable. */
        default com.lanritec.pegarules.session.external.mgmt.IExecutable getInitialExecutable(com.lanritec.pegarules.session.external.mgmt.IPRThread aThread) {
            return sessionProvider.get().getInitialExecutable(aThread);
        }
    }

    private static volatile javax.inject.Provider<com.lanritec.pegarules.session.external.PRSessionProviderForModules> sessionProvider;

    /** The injector hands over its session provider (static injection). */
    @javax.inject.Inject
    static void setSessionProvider(javax.inject.Provider<com.lanritec.pegarules.session.external.PRSessionProviderForModules> aSessionProvider) {
        sessionProvider = aSessionProvider;
    }

    /** The node singleton of the injector's session provider; before an injector hands it over, a node of the settings. */
    public static com.lanritec.pegarules.priv.context.PegaNode getNode() {
        return sessionProvider == null ? new com.lanritec.pegarules.priv.context.PegaNode(new SystemSettings())
                : (com.lanritec.pegarules.priv.context.PegaNode) sessionProvider.get().getNodeSingleton();
    }

    /** The data subsystem: whether the engine is multi-tenant (the setting node/multiTenant). */
    public interface Data {
        boolean isMultiTenantEnvironment();
    }

    private static volatile javax.inject.Provider<com.lanritec.pegarules.session.external.presence.PresenceServiceInternal> presenceService;

    /** The injector hands over its presence service (static injection), made when first asked for. */
    @javax.inject.Inject
    static void setPresenceService(javax.inject.Provider<com.lanritec.pegarules.session.external.presence.PresenceServiceInternal> aPresenceService) {
        presenceService = aPresenceService;
    }

    public static Session getSession() {
        return () -> presenceService.get();
    }

    public static Data getData() {
        return () -> Boolean.parseBoolean(exec.getSettings().getDynamic("node", "multiTenant"));
    }
}
