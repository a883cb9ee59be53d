// Stand-in for the engine's identifier of a tenant.
package com.lanritec.pegarules.exec.external.util;

public class TenantIdentifier {
}
