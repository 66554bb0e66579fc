/*
 * Maps the settings file to DeployitConfig instances and back, and keeps one loaded instance in a
 * static field for the rest of the server. Reading loads the properties, decrypts the
 * PASSWORD_KEYS entries and hands plain values to DeployitConfig.load. Writing takes toProperties,
 * encrypts the same entries and stores the result, creating the conf directory when needed. load
 * must run before getInstance.
 */
package com.torrotro.deployit;

import com.google.common.io.Closeables;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes the server's settings file, conf/deployit.conf (a properties file under the keys of
 * {@link DeployitConfig}), and holds the configuration the server runs with. Passwords in the file are encrypted with
 * {@link PasswordEncrypter}, which must be initialized first.
 */
public class DeployitConfiguration {

    public static final File DEFAULT_CONFIGURATION_FILE = new File("conf", "deployit.conf");

    /**
     * Null until load succeeds. A failing load leaves any earlier instance in place, because the
     * new one is assigned only after reading completes.
     */
    private static DeployitConfig instance;

    public static boolean exists() {
        return DEFAULT_CONFIGURATION_FILE.exists();
    }

    /**
     * Reads conf/deployit.conf into the configuration that {@link #getInstance()} returns.
     */
    public static void load() {
        DeployitConfig config = new DeployitConfig();
        readIntoConfiguration(config);
        instance = config;
    }

    public static DeployitConfig getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The configuration has not been loaded.");
        }
        return instance;
    }

    /**
     * Sets the values of conf/deployit.conf on the given configuration, which is then no longer new.
     */
    public static void readIntoConfiguration(DeployitConfig config) {
        if (!exists()) {
            throw new IllegalStateException("No configuration file " + DEFAULT_CONFIGURATION_FILE + " found. Run server.sh -setup first.");
        }
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(DEFAULT_CONFIGURATION_FILE);
            properties.load(in);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot read " + DEFAULT_CONFIGURATION_FILE, e);
        } finally {
            Closeables.closeQuietly(in);
        }
        // Decryption happens before config.load because load takes plain text. Keys absent from
        // the file are skipped and keep the configuration's current values.
        for (String key : DeployitConfig.PASSWORD_KEYS) {
            String value = properties.getProperty(key);
            if (value != null) {
                properties.setProperty(key, PasswordEncrypter.decrypt(value));
            }
        }
        config.load(properties);
        config.setNewConfiguration(false);
    }

    public static void writeConfiguration(DeployitConfig config) {
        Properties properties = config.toProperties();
        // Only the Properties copy is encrypted, so the passed configuration keeps its plain-text
        // passwords after writing.
        for (String key : DeployitConfig.PASSWORD_KEYS) {
            String value = properties.getProperty(key);
            if (value != null) {
                properties.setProperty(key, PasswordEncrypter.encrypt(value));
            }
        }
        // getAbsoluteFile gives the relative path a parent directory that can be checked and
        // created.
        File dir = DEFAULT_CONFIGURATION_FILE.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new RuntimeIOException("Cannot create directory " + dir);
        }
        try {
            OutputStream out = new FileOutputStream(DEFAULT_CONFIGURATION_FILE);
            try {
                properties.store(out, "Deployit configuration, written by the setup (server.sh -setup)");
            } finally {
                // The true argument swallows an IOException from close, so a failure while closing
                // cannot replace one thrown by store.
                Closeables.close(out, true);
            }
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot write " + DEFAULT_CONFIGURATION_FILE, e);
        }
    }
}
