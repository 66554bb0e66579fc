/*
 * Holds one process-wide AES key, which init must set before any other call, and uses it to turn a
 * password into Base64 text and back. encrypt draws a fresh IV, encrypts the UTF-8 bytes and puts
 * the IV in front. decrypt splits the decoded bytes at IV_LENGTH and reverses those steps.
 * Failures surface as DeployitKeyStoreException, or as IllegalStateException when init was never
 * called.
 */
package com.torrotro.deployit.util;

import com.google.common.io.BaseEncoding;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts and decrypts the passwords the server stores, with the password encryption key (AES/CBC, a random IV
 * before the cipher text, Base64 encoded).
 */
public class PasswordEncrypter {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * volatile, so a key set by init on one thread is seen by encrypt and decrypt on other
     * threads.
     */
    private static volatile SecretKey key;

    public static void init(SecretKey passwordEncryptionKey) {
        key = passwordEncryptionKey;
    }

    public static String encrypt(String plainText) {
        try {
            // A new random IV for each call makes two encryptions of the same password differ.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(UTF8));
            // The layout is the IV, then the cipher text. A 5-byte password pads to one 16-byte
            // block, which gives 32 bytes and 44 Base64 characters.
            byte[] all = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, all, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, all, IV_LENGTH, cipherText.length);
            return BaseEncoding.base64().encode(all);
        } catch (GeneralSecurityException e) {
            throw new DeployitKeyStoreException("Cannot encrypt a password", e);
        }
    }

    /**
     * @throws DeployitKeyStoreException when the text was not encrypted with the current key.
     */
    public static String decrypt(String encrypted) {
        try {
            byte[] all = BaseEncoding.base64().decode(encrypted);
            // At most 16 bytes means nothing follows the IV, so there is no cipher text to
            // decrypt.
            if (all.length <= IV_LENGTH) {
                throw new DeployitKeyStoreException("Not an encrypted password: " + encrypted, null);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), UTF8);
        } catch (IllegalArgumentException e) {
            throw new DeployitKeyStoreException("Not an encrypted password: " + encrypted, e);
        } catch (GeneralSecurityException e) {
            throw new DeployitKeyStoreException("Cannot decrypt a password: the password encryption key does not match", e);
        }
    }

    private static SecretKey key() {
        if (key == null) {
            throw new IllegalStateException("The password encrypter has not been initialized.");
        }
        return key;
    }
}
