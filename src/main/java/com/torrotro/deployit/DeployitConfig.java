/*
 * Holds the server's settings in fields with defaults and converts them to and from
 * java.util.Properties under fixed key names. load overlays only the keys present, so on a fresh
 * instance the field defaults stay for anything the properties lack. toProperties writes back the
 * keys that load reads and skips null texts. Passwords go through both methods in plain text; the
 * static PASSWORD_KEYS list tells a caller which entries to encrypt or decrypt around them.
 * newConfiguration starts true and is only changed through the package-private setter.
 */
package com.torrotro.deployit;

import java.util.Properties;

/**
 * The server's settings, as kept in conf/deployit.conf. A number of 0 and a null text mean "not set"; the web context
 * root is "/" and the admin password "admin" unless set otherwise (as the setup's defaults have them).
 */
public class DeployitConfig {

    /**
     * These are the property names as they appear in the settings file, and load and toProperties
     * both use them. Renaming one changes the file format, and an existing file's value under the
     * old name would then be ignored.
     */
    static final String HTTP_PORT = "http.port";
    static final String HTTP_BIND_ADDRESS = "http.bind.address";
    static final String HTTP_CONTEXT_ROOT = "http.context.root";
    static final String THREADS_MIN = "threads.min";
    static final String THREADS_MAX = "threads.max";
    static final String SSL = "ssl";
    static final String KEYSTORE_PATH = "keystore.path";
    static final String KEYSTORE_PASSWORD = "keystore.password";
    static final String KEYSTORE_KEYPASSWORD = "keystore.keypassword";
    static final String SSL_PROTOCOL = "ssl.protocol";
    static final String JCR_REPOSITORY_PATH = "jcr.repository.path";
    static final String IMPORTABLE_PACKAGES_PATH = "importable.packages.path";
    static final String ADMIN_PASSWORD = "admin.password";

    /** The keys whose values are stored encrypted in conf/deployit.conf. */
    static final String[] PASSWORD_KEYS = { KEYSTORE_PASSWORD, KEYSTORE_KEYPASSWORD, ADMIN_PASSWORD };

    private int httpPort;
    private String httpBindAddress;
    private String webContextRoot = "/";
    private int minThreads;
    private int maxThreads;
    private boolean ssl;
    private String keyStorePath;
    private String keyStorePassword;
    private String keyStoreKeyPassword;
    private String sslProtocol;
    private String jcrRepositoryPath;
    private String importablePackagesPath;
    private String adminPassword = "admin";
    /**
     * Stays true until something marks the instance otherwise, so a default-constructed or
     * setter-filled instance counts as new.
     */
    private boolean newConfiguration = true;

    /**
     * Sets every value whose key is in the given properties (the keys of conf/deployit.conf, values in plain text);
     * values of keys that are absent stay as they are.
     */
    public void load(Properties properties) {
        // Each line passes the current field value as the fallback, so an absent key leaves the
        // field unchanged. A key present with an empty value sets a text field to the empty
        // string, not to null.
        httpPort = intValue(properties, HTTP_PORT, httpPort);
        httpBindAddress = properties.getProperty(HTTP_BIND_ADDRESS, httpBindAddress);
        webContextRoot = properties.getProperty(HTTP_CONTEXT_ROOT, webContextRoot);
        minThreads = intValue(properties, THREADS_MIN, minThreads);
        maxThreads = intValue(properties, THREADS_MAX, maxThreads);
        // The current flag goes through Boolean.toString as the fallback, so an absent key keeps
        // it. A present value is true only for "true" in any case, so "yes" or "1" turn SSL off.
        ssl = Boolean.parseBoolean(properties.getProperty(SSL, Boolean.toString(ssl)));
        keyStorePath = properties.getProperty(KEYSTORE_PATH, keyStorePath);
        keyStorePassword = properties.getProperty(KEYSTORE_PASSWORD, keyStorePassword);
        keyStoreKeyPassword = properties.getProperty(KEYSTORE_KEYPASSWORD, keyStoreKeyPassword);
        sslProtocol = properties.getProperty(SSL_PROTOCOL, sslProtocol);
        jcrRepositoryPath = properties.getProperty(JCR_REPOSITORY_PATH, jcrRepositoryPath);
        importablePackagesPath = properties.getProperty(IMPORTABLE_PACKAGES_PATH, importablePackagesPath);
        adminPassword = properties.getProperty(ADMIN_PASSWORD, adminPassword);
    }

    /**
     * The values as properties under the keys that {@link #load(Properties)} reads; unset texts are left out.
     */
    Properties toProperties() {
        Properties properties = new Properties();
        // Numbers and the SSL flag are always written, even when unset: a port of 0 becomes "0",
        // which load reads back as 0, so a round trip keeps "not set".
        properties.setProperty(HTTP_PORT, Integer.toString(httpPort));
        put(properties, HTTP_BIND_ADDRESS, httpBindAddress);
        put(properties, HTTP_CONTEXT_ROOT, webContextRoot);
        properties.setProperty(THREADS_MIN, Integer.toString(minThreads));
        properties.setProperty(THREADS_MAX, Integer.toString(maxThreads));
        properties.setProperty(SSL, Boolean.toString(ssl));
        put(properties, KEYSTORE_PATH, keyStorePath);
        put(properties, KEYSTORE_PASSWORD, keyStorePassword);
        put(properties, KEYSTORE_KEYPASSWORD, keyStoreKeyPassword);
        put(properties, SSL_PROTOCOL, sslProtocol);
        put(properties, JCR_REPOSITORY_PATH, jcrRepositoryPath);
        put(properties, IMPORTABLE_PACKAGES_PATH, importablePackagesPath);
        put(properties, ADMIN_PASSWORD, adminPassword);
        return properties;
    }

    /**
     * Returns current when the key is absent; otherwise it parses the trimmed text, e.g. " 4516 "
     * gives 4516. Text such as "80a" fails with an IllegalArgumentException that names the key and
     * the raw value and keeps the NumberFormatException as its cause.
     */
    private static int intValue(Properties properties, String key, int current) {
        String value = properties.getProperty(key);
        if (value == null) {
            return current;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The value [" + value + "] of " + key + " is not a number.", e);
        }
    }

    /**
     * Skipping null leaves the properties with no entry for an unset text; load then finds the key
     * absent and keeps the field's null or default.
     */
    private static void put(Properties properties, String key, String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    /**
     * True for a configuration that was not read from conf/deployit.conf.
     */
    public boolean isNewConfiguration() {
        return newConfiguration;
    }

    /**
     * Package-private, so outside the package the flag can only be read.
     */
    void setNewConfiguration(boolean newConfiguration) {
        this.newConfiguration = newConfiguration;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getHttpBindAddress() {
        return httpBindAddress;
    }

    public void setHttpBindAddress(String httpBindAddress) {
        this.httpBindAddress = httpBindAddress;
    }

    public String getWebContextRoot() {
        return webContextRoot;
    }

    public void setWebContextRoot(String webContextRoot) {
        this.webContextRoot = webContextRoot;
    }

    public int getMinThreads() {
        return minThreads;
    }

    public void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStoreKeyPassword() {
        return keyStoreKeyPassword;
    }

    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
        this.keyStoreKeyPassword = keyStoreKeyPassword;
    }

    /**
     * The SSL protocol of the connector (e.g. TLSv1.2); only set through conf/deployit.conf, blank keeps Jetty's default.
     */
    public String getSslProtocol() {
        return sslProtocol;
    }

    public String getJcrRepositoryPath() {
        return jcrRepositoryPath;
    }

    public void setJcrRepositoryPath(String jcrRepositoryPath) {
        this.jcrRepositoryPath = jcrRepositoryPath;
    }

    public String getImportablePackagesPath() {
        return importablePackagesPath;
    }

    public void setImportablePackagesPath(String importablePackagesPath) {
        this.importablePackagesPath = importablePackagesPath;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }
}
