// Stand-in for the engine's kernel subsystem provider interface.
package com.lanritec.pegarules.kernel.external;

import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.pegarules.session.external.mgmt.PRRequestorState;
import com.lanritec.pegarules.session.external.mgmt.PRThreadState;
import com.lanritec.pegarules.session.external.serverpush.monitor.NotificationMonitorAPI;

import java.util.Map;

public interface PRKernelProvider {
    NotificationMonitorAPI getNotificationMonitorService();

    PRThreadState ctorPRThreadState(IPRThread aThread);

    PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext);

    PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext);
}
