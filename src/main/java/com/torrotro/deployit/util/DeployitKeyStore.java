package com.torrotro.deployit.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Generates the key store that holds the password encryption key: a JCEKS file in the given directory, protected
 * (store and key alike) by a password that may be empty.
 */
public class DeployitKeyStore {

    static final String KEYSTORE_FILE_NAME = "repository-keystore.jceks";
    static final String KEYSTORE_TYPE = "JCEKS";
    static final String KEY_ALIAS = "deployit-passsword-key";

    private static SecretKey passwordEncryptionKey;

    /**
     * Writes a new key store with a random AES key to dir, replacing one that is there; the key is then returned by
     * {@link #getPasswordEncryptionKey()}.
     */
    public static void generateRandomKeyStore(File dir, String password) {
        char[] pw = (password == null ? "" : password).toCharArray();
        OutputStream out = null;
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey key = generator.generateKey();
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            keyStore.load(null, null);
            keyStore.setEntry(KEY_ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(pw));
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create directory " + dir);
            }
            out = new FileOutputStream(new File(dir, KEYSTORE_FILE_NAME));
            keyStore.store(out, pw);
            out.close();
            out = null;
            passwordEncryptionKey = key;
        } catch (GeneralSecurityException e) {
            throw new DeployitKeyStoreException("Cannot generate the password encryption key", e);
        } catch (IOException e) {
            throw new DeployitKeyStoreException("Cannot write the password encryption key store in " + dir, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * The key of the last {@link #generateRandomKeyStore(File, String)}.
     */
    public static SecretKey getPasswordEncryptionKey() {
        if (passwordEncryptionKey == null) {
            throw new IllegalStateException("No password encryption key has been generated.");
        }
        return passwordEncryptionKey;
    }
}
