// Stand-in for the engine's requestor as the modules see it: its tenant.
package com.lanritec.pegarules.session.external.mgmt;

public interface IPRRequestorForModules extends IPRRequestor {
    String getTenantIDHash();
}
