/*
 * Gets a SHA-1 MessageDigest and turns a finished digest into hex text. SHA-1 is an algorithm
 * every Java platform must provide, so the checked exception is rethrown unchecked.
 */
package com.torrotro.deployit.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JavaCryptoUtils {

    public static MessageDigest getSha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The digest in lower-case hex, two characters per byte.
     */
    public static String digest(MessageDigest messageDigest) {
        StringBuilder hex = new StringBuilder();
        for (byte b : messageDigest.digest()) {
            // The mask keeps a negative byte from being sign-extended, so -1 prints as ff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
