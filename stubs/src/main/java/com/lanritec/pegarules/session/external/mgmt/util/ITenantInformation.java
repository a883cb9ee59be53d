// Stand-in for the engine's information about a tenant.
package com.lanritec.pegarules.session.external.mgmt.util;

public interface ITenantInformation {
    String getTenantName();

    /** The tenant's hash, the id its instances carry. */
    String getTenantHash();
}
