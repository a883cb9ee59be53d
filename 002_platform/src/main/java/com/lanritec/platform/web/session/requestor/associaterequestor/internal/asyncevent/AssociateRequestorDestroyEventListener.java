/*
 * Holds the subscriber method that the async event bus calls for each posted
 * AssociateRequestorEvent. It reads the requestor id from the event and asks the injected session
 * provider to run an AssociateRequestorCleanupTask for that requestor while the requestor is
 * locked. Because the bus delivers on its own pool, this cleanup runs away from the thread that
 * triggered the event.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.AssociateRequestorManagerImpl;

public class AssociateRequestorDestroyEventListener
{
    /**
     * This is a place holder for the version id
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * This is logging reference
     */
    private static final LogHelper oLog = new LogHelper(AssociateRequestorManagerImpl.class);

    PRSessionProviderForModules mSessionProvider;

    @Inject
    public AssociateRequestorDestroyEventListener(final PRSessionProviderForModules aSessionProvider)
    {
        this.mSessionProvider = aSessionProvider;
    }

    /**
     * Guava finds this method by its Subscribe annotation and its parameter type, so only
     * AssociateRequestorEvent posts reach it.
     */
    @Subscribe
    public void destroyAssociateRequestor(AssociateRequestorEvent aEvent)
    {
        String requestorId = aEvent.getRequestorId();

        oLog.debug("Associate requestor [%s] being destroyed", requestorId);

        mSessionProvider.doWithRequestorLocked(
            requestorId, 
            0, 
            -1L,
            null,
            null,
            null, 
            null, 
            new AssociateRequestorCleanupTask(), 
            true,
            false, 
            null);
    }
}
