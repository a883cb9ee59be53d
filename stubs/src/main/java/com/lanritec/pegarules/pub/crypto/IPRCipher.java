// Stand-in for the engine's cipher interface: symmetric encryption of byte sequences.
package com.lanritec.pegarules.pub.crypto;

public interface IPRCipher {
    byte[] encrypt(byte[] aClear);

    byte[] decrypt(byte[] aEncrypted);
}
