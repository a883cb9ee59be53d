// Stand-in for the engine's random number interface, with the members its callers use.
package com.lanritec.pegarules.pub.util;

public interface Random {
    void nextBytes(byte[] aBytes);

    int nextInt(int aBound);

    String getRandomStringFromCharSet(char[] aCharSet, int aLength);

    String getRandomHex(int aLength);
}
