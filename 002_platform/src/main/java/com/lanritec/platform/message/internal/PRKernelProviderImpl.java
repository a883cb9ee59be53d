/*
 * Supplies the kernel provider hooks for the messaging subsystem. The notification monitor service
 * comes from the NotificationModule singleton. initialize does nothing, and each of the three ctor
 * factories returns null, so no thread or requestor state is built here.
 */
package com.lanritec.platform.message.internal;

import com.lanritec.pegarules.common.SubsystemProviderImpl;
import com.lanritec.pegarules.kernel.external.PRKernelProvider;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.pegarules.session.external.mgmt.PRRequestorState;
import com.lanritec.pegarules.session.external.mgmt.PRThreadState;
import com.lanritec.pegarules.session.external.serverpush.monitor.NotificationMonitorAPI;
import com.lanritec.platform.message.internal.broadcast.NotificationModule;

import java.util.Map;

public class PRKernelProviderImpl extends SubsystemProviderImpl implements PRKernelProvider
{
    public NotificationMonitorAPI getNotificationMonitorService()
    {
        // Looked up on every call rather than cached, so it returns whatever service the module
        // holds at that moment.
        return NotificationModule.getInstance().getNotificationMonitorService();
    }

    public void initialize()
    {
        // Nothing to initialize.
    }

    public PRThreadState ctorPRThreadState(IPRThread aThread)
    {
        // Callers get null for thread state, and aThread is not read.
        return null;
    }

    public PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
    {
        // The requestor and the passivated context map are ignored. The synchronous variant below
        // behaves the same way.
        return null;
    }

    public PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
    {
        return null;
    }
}
