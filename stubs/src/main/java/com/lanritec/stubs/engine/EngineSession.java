// Stand-in for the engine's session: requestors lent for background work (each a new requestor of
// the session provider's kind, whose thread is the current engine thread) and the initial executable
// of a thread (the engine thread is its own).
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.pub.context.PRRequestor;
import com.lanritec.pegarules.session.external.authorization.RequestDescriptor;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EngineSession implements PREngineProvider.Session {
    private final Map<String, IPRRequestor> lent = new ConcurrentHashMap<>();

    @Override
    public PRRequestor borrowRequestor(RequestDescriptor aDescriptor) {
        String id = aDescriptor.getType().name().substring(0, 1) + UUID.randomUUID().toString().replace("-", "").toUpperCase();
        EngineRequestor requestor = new EngineRequestor(id, () -> lent.remove(id));
        requestor.setTenantName(aDescriptor.getTenant().getTenantName());
        lent.put(id, requestor);
        return requestor;
    }

    @Override
    public void returnRequestor(PRRequestor aRequestor) {
        ((IPRRequestor) aRequestor).destroy();
    }

    @Override
    public IExecutable getInitialExecutable(IPRThread aThread) {
        return (IExecutable) aThread;
    }
}
