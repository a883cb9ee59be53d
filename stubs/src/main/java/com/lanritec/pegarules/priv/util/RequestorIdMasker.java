// Stand-in for the engine's masker of requestor ids in log lines: keeps the last four characters and
// masks the others.
package com.lanritec.pegarules.priv.util;

public class RequestorIdMasker {
    private static final int SHOWN = 4;

    public String mask(String aRequestorId) {
        if (aRequestorId == null || aRequestorId.length() <= SHOWN) {
            return aRequestorId;
        }
        return "*".repeat(aRequestorId.length() - SHOWN) + aRequestorId.substring(aRequestorId.length() - SHOWN);
    }
}
