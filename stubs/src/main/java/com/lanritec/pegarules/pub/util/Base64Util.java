// Stand-in for the engine's Base64 helper, over java.util.Base64.
package com.lanritec.pegarules.pub.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Base64Util {
    private Base64Util() {
    }

    public static byte[] encode(byte[] aData) {
        return Base64.getEncoder().encode(aData);
    }

    /** Encodes the UTF-8 bytes of the string. */
    public static String encode(String aData) {
        return Base64.getEncoder().encodeToString(aData.getBytes(StandardCharsets.UTF_8));
    }
}
