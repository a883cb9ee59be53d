// Stand-in for the engine's Base64 codec (the page stream of an attached file is kept Base64-encoded).
package com.lanritec.pegarules.priv.util;

public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String aEncoded) {
        return java.util.Base64.getMimeDecoder().decode(aEncoded);
    }
}
