package com.lanritec.platform.securitycore.encryption;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.context.CryptographicException;
import com.lanritec.pegarules.pub.util.Base64Util;
import com.lanritec.platform.securitycore.hashing.Md5;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.mindrot.jbcrypt.BCrypt;

/**
 * This class provides helper methods for hashing, XOR obfuscation, provider registration and encoded specifications.
 */
public class EncryptionUtils {
    /**
     * Copyright statement for this version.
     */
    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

    /**
     * Id/Version statement for this version.
     */
    public static final String VERSION = ModuleVersion.register("$Id: EncryptionUtils.java 0 2019-10-10 15:03:52Z - $");

    private static final LogHelper oLog = new LogHelper(EncryptionUtils.class);
    
    /**
     * Method codes for digestString. The values are not contiguous, and any code not listed here
     * makes digestString throw for a non-null string.
     */
    public static final int USE_MD5 = 1;

    public static final int USE_SHA1 = 2;

    public static final int USE_SHA256 = 5;

    public static final int USE_SHA512 = 6;
    
    public static final int USE_BCRYPT = 7;


    /**
     * Not instantiable.
     */
    private EncryptionUtils() {
    }

    /**
     * Byte array used for XOR obfuscation, 256 bytes long (placeholder values).
     */
    private static final byte[] xorMask = new byte[256];

    /**
     * Hex digit characters.
     */
    private static String digits = "0123456789abcdef";

    /**
     * Returns a Java program code representation of the bytes contained in buf.
     * 
     * @param aData
     *            Buffer containing the bytes to convert to hex.
     * @param aLength
     *            number of bytes of the buffer to convert.
     * @exception NullPointerException
     *                if <code>aData</code> is null.
     */
    public static String toHex4Java(byte[] aData, int aLength) {
        // Each byte takes 12 characters, "(byte)0xNN, ". The second term allows two characters per
        // line break after every sixth byte. For example, 12 bytes reserve 144 + 4 = 148
        // characters.
        StringBuilder buf = new StringBuilder(aLength * 12 + aLength / 6 * 2); // estimate the needed space
        int v;
        int num = 0;
        // aLength must not exceed aData.length, or indexing throws ArrayIndexOutOfBoundsException.
        // A negative aLength already fails at the capacity above with NegativeArraySizeException.
        for (int i = 0; i != aLength; i++) {
            v = (aData[i] & 0xff);
            buf.append("(byte)0x");
            // High nibble first, then low nibble, in lower case: 0xA7 gives "a7".
            buf.append(digits.charAt(v >> 4));
            buf.append(digits.charAt(v & 0xf));
            buf.append(", ");
            num++;
            // Breaks after every sixth byte using the platform line separator. The last entry
            // keeps its trailing ", ".
            if (num >= 6) {
                num = 0;
                buf.append(System.getProperty("line.separator"));
            }
        }
        return buf.toString();
    }

    public static String toHex4Java(byte[] aData) {
        return toHex4Java(aData, aData.length);
    }

    /**
     * Takes an Array of Bytes and "Obfuscates" it by performing a repeating XOR with a hardcoded list of 256 bytes.
     * This is useful for key material such as embedded pass phrases or encryption keys that should not be kept in
     * plaintext, in circumstances in which it is undesirable to actually encrypt the key material.
     * 
     * @param aInput
     *            The bytes to obfuscate.
     * 
     * @return The byte array, after obfuscation.
     */
    public static byte[] obfuscate(byte[] aInput) {
        int numBytes = aInput.length;
        byte[] output = new byte[numBytes];
        // The first numBytes % 256 bytes use mask positions 0..nOdd-1, and each later 256-byte
        // block restarts at position 0. For 300 bytes, bytes 0-43 use mask 0-43 and bytes 44-299
        // use mask 0-255. The alignment therefore depends on the total length.
        int nOdd = numBytes % 256;
        int idx = 0;
        for (int jdx = 0; jdx < nOdd; jdx++, idx++) {
            output[idx] = (byte) (aInput[idx] ^ xorMask[jdx]);
        }
        // After the prefix, the remaining count is an exact multiple of 256, so the inner loop
        // never runs past the end.
        while (idx < numBytes) {
            for (int jdx = 0; jdx < 256; jdx++, idx++) {
                output[idx] = (byte) (aInput[idx] ^ xorMask[jdx]);
            }
        }
        return output;
    }

    /**
     * Returns the digest of a string based on the MD5 algorithm.
     * 
     * @param aString
     *            The string to digest.
     * 
     * @return The digested String.
     */
    public static final String digestString(String aString) {
        return digestString(aString, USE_MD5);
    }

    /**
     * Returns the digest of a string based on the method specified.
     * 
     * @param aString
     *            The string to digest.
     * @param aMethod
     *            Integer representing the string digest method (one of the USE_ constants).
     * 
     * @return The digested string.
     */
    public static final String digestString(String aString, int aMethod) {
        // A null string yields null for every method code, including unknown ones.
        if (aString == null) {
            return null;
        } else if (aMethod == USE_MD5) {
            Md5 md5 = new Md5(aString);
            md5.processString();
            return md5.getStringDigest();
        } else if (aMethod == USE_BCRYPT) {
            // Each call uses a fresh random salt at cost 12, so hashing the same string twice
            // gives different results that cannot be compared by string equality.
            return BCrypt.hashpw(aString, BCrypt.gensalt(12));
        } else if (aMethod == USE_SHA1 || aMethod == USE_SHA256 || aMethod == USE_SHA512) {
            try {
                // The digest is taken over the UTF-8 bytes, not the platform default encoding, and
                // is returned as Base64 text.
                byte[] digest = Base64Util.encode(MessageDigest.getInstance(getMethod(aMethod)).digest(aString.getBytes("UTF-8")));
                return new String(digest, "UTF-8");
            } catch (NoSuchAlgorithmException ex) {
                throw new CryptographicException("digestString(): Unable to find provider for" + getMethod(aMethod), ex);
            } catch (UnsupportedEncodingException ex) {
                throw new CryptographicException("digestString(): Unable to encode with UTF-8", ex);
            }
        } else {
            // getMethod returns null for unknown codes, so this message shows 'null' rather than
            // the number.
            throw new CryptographicException("digestString(): Unknown hash method '" + getMethod(aMethod) + "'");
        }
    }

    /**
     * Perform JCA initialization for the Bouncy Castle Provider
     */
    public static final synchronized void registerBouncyCastleProvider() {
        // The instance is built only to read its name. If a provider with that name is already
        // registered, this one is dropped.
        final Provider provider = new BouncyCastleProvider();
        /*
         * Avoid having multiple instances registered
         */
        if (!isRegistered(provider)) {
            try {
                Security.addProvider(provider);
            } catch (Throwable e) {
                oLog.error("Unable to initialize Bouncy Castle JCE provider", e);
            }
        }
    }

    /**
     * Remove the Bouncy Castle provider instance
     */
    public static final synchronized void removeBouncyCastleProvider() {
        try {
            // Removes by the name "BC". Security.removeProvider does nothing if no provider with
            // that name is installed.
            Security.removeProvider("BC");
        } catch (Throwable e) {
            oLog.error("Unable to remove Bouncy Castle JCE provider", e);
        }
    }

    /**
     * Check to see if the provider is already registered
     * 
     * @param aProvider
     *            the cannonical provider representation.
     */
    private static boolean isRegistered(Provider aProvider) {
        return Security.getProvider(aProvider.getName()) != null;
    }

    /**
     * Produces a specification for use with this or another instance of this engine type.
     * 
     * @param aAlgorithm
     *            algorithm to be specified
     * @param aKeylen
     *            specified key length, -1 if not applicable
     * 
     * @return encoded specification string
     */
    public static String makeEncodedSpec(String aAlgorithm, int aKeylen) {
        return makeEncodedSpec(null, aAlgorithm, aKeylen);
    }

    /**
     * Produces a specification for use with this or another instance of this engine type.
     * 
     * @param aProvider
     *            provider to be specified (only used if several providers use this implementation)
     * @param aAlgorithm
     *            algorithm to be specified
     * @param aKeylen
     *            specified key length, -1 if not applicable
     * 
     * @return encoded specification string
     */
    public static String makeEncodedSpec(String aProvider, String aAlgorithm, int aKeylen) {
        // The format is keyLength/algorithm, then a NUL character and the provider when one is
        // given, all Base64 encoded. For example, 128 and "AES" with no provider encode "128/AES".
        String rawSpec = String.valueOf(aKeylen) + "/" + aAlgorithm;
        if (aProvider != null) {
            rawSpec = rawSpec + '\000' + aProvider;
        }
        return Base64Util.encode(rawSpec);
    }

    /**
     * Handles Encryption types MD5, SHA1, SHA-512, SHA-256 and BCRYPT
     * 
     * @param aMethod
     *          Encryption Method
     * @return  String Encryption Method type    
     * 
     */
    private static String getMethod(int aMethod) {
        // Returns null for any code not listed. The BCRYPT name is only a label, because
        // digestString never passes it to MessageDigest.
        switch (aMethod) {
            case USE_MD5:
                return "MD5";
            case USE_SHA1:
                return "SHA-1";
            case USE_SHA256:
                return "SHA-256";
            case USE_SHA512:
                return "SHA-512";
            case USE_BCRYPT:
                return "BCRYPT";
            default:
        }
        return null;

    }
}
