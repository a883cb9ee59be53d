/*
 * Makes sure the System-Runtime-Context DEFAULT record exists. createDefaultSRCIfNeeded opens it
 * by key, and only when nothing is found does it create, save and commit the record and then start
 * the background processes. The method is synchronized, so two callers of this singleton cannot
 * both find the record absent and both create it.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The system runtime context is the record System-Runtime-Context DEFAULT. Making the default one
 * starts the background processes anew (they run in it): their listeners register the jobs.
 */
@Singleton
public class SystemRuntimeContextManagerImpl implements SystemRuntimeContextManager {
    static final String DEFAULT_SRC = "SYSTEM-RUNTIME-CONTEXT DEFAULT";
    private static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");
    private final PRThread thread;
    private final BackgroundProcessControllerForUpgradeRegistrar backgroundProcesses;

    @Inject
    public SystemRuntimeContextManagerImpl(PRThread aThread, BackgroundProcessControllerForUpgradeRegistrar aBackgroundProcesses) {
        thread = aThread;
        backgroundProcesses = aBackgroundProcesses;
    }

    @Override
    public synchronized boolean createDefaultSRCIfNeeded() {
        try {
            // A non-null result means the record exists, so the method returns false with no other
            // effect.
            if (thread.getDatabase().open(DEFAULT_SRC, false) != null) {
                return false;
            }
            ClipboardPage src = thread.createPage("System-Runtime-Context", "");
            src.putString("pzInsKey", DEFAULT_SRC);
            src.putString("pyName", "DEFAULT");
            // The record is saved and committed before the background processes start, so it is
            // stored by the time they run.
            thread.getDatabase().save(src, false, true, true);
            thread.getDatabase().commit();
            oLog.infoForced("Created the default System-Runtime-Context");
            backgroundProcesses.startBackgroundProcesses();
            return true;
        } catch (DatabaseException e) {
            oLog.error(e, "Cannot read the default System-Runtime-Context");
            return false;
        }
    }
}
