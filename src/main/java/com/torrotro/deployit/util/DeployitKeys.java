package com.torrotro.deployit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.SecretKey;

import com.google.common.io.Closeables;

/**
 * Loads the password encryption key from the key store that the setup wrote under conf/.
 */
public class DeployitKeys {

    static final File KEYSTORE_DIR = new File("conf");

    /**
     * @param password the key store's password; null is taken as the empty password.
     * @throws DeployitKeyStoreException when the key store is missing or unreadable, or the password is wrong.
     */
    public static SecretKey getPasswordEncryptionKey(String password) {
        char[] pw = (password == null ? "" : password).toCharArray();
        File file = new File(KEYSTORE_DIR, DeployitKeyStore.KEYSTORE_FILE_NAME);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            KeyStore keyStore = KeyStore.getInstance(DeployitKeyStore.KEYSTORE_TYPE);
            keyStore.load(in, pw);
            SecretKey key = (SecretKey) keyStore.getKey(DeployitKeyStore.KEY_ALIAS, pw);
            if (key == null) {
                throw new DeployitKeyStoreException("No password encryption key in " + file, null);
            }
            return key;
        } catch (IOException e) {
            throw new DeployitKeyStoreException("Cannot read the password encryption key from " + file, e);
        } catch (GeneralSecurityException e) {
            throw new DeployitKeyStoreException("Cannot read the password encryption key from " + file, e);
        } finally {
            Closeables.closeQuietly(in);
        }
    }
}
