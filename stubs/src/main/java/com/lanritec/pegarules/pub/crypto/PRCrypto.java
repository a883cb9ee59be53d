// Stand-in for the engine's crypto helpers: one-way password hashing (salted SHA-256) and random passwords.
package com.lanritec.pegarules.pub.crypto;

import com.lanritec.pegarules.priv.PegaAPI;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class PRCrypto {
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final String SPECIAL = "!#$%&*+-=?@^_";
    private final SecureRandom random = new SecureRandom();

    /** The text hashed one way: {SHA-256}salt:hash, both Base64. */
    public String encryptOneWay(String aText) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            byte[] hash = digest.digest(aText.getBytes(StandardCharsets.UTF_8));
            return "{SHA-256}" + Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A random password of at least aMinLength characters with at least the counts of each kind. */
    public String generateRandomPassword(PegaAPI aTools, int aMinLength, int aMinDigits, int aMinLower, int aMinUpper, int aMinSpecial) {
        List<Character> chars = new ArrayList<>();
        pick(chars, DIGITS, aMinDigits);
        pick(chars, LOWER, aMinLower);
        pick(chars, UPPER, aMinUpper);
        pick(chars, SPECIAL, aMinSpecial);
        pick(chars, LOWER + UPPER + DIGITS, Math.max(Math.max(aMinLength, 12) - chars.size(), 0));
        Collections.shuffle(chars, random);
        StringBuilder password = new StringBuilder();
        chars.forEach(password::append);
        return password.toString();
    }

    private void pick(List<Character> aChars, String aFrom, int aCount) {
        for (int i = 0; i < aCount; i++) {
            aChars.add(aFrom.charAt(random.nextInt(aFrom.length())));
        }
    }
}
