/*
 * Holds setup choices on top of the inherited DeployitConfig settings: three on/off flags for key
 * store generation, JCR repository initialization and password encryption key generation, plus the
 * password for that encryption key, each exposed through a plain getter and setter.
 */
package com.torrotro.deployit.setup;

import com.torrotro.deployit.DeployitConfig;

public class SetupContext extends DeployitConfig {

    /**
     * Flags default to false until their setters are called.
     */
    private boolean generateKeyStore;
    private boolean initializeJcrRepository;

    private boolean generatePasswordEncryptionKey;
    /**
     * Stays null until set.
     */
    private String passwordEncryptionKeyPassword;

    public boolean isGenerateKeyStore() {
        return generateKeyStore;
    }

    public void setGenerateKeyStore(boolean generateKeys) {
        this.generateKeyStore = generateKeys;
    }

    public boolean isInitializeJcrRepository() {
        return initializeJcrRepository;
    }

    public void setInitializeJcrRepository(boolean initializeJcrRepository) {
        this.initializeJcrRepository = initializeJcrRepository;
    }

    public boolean isGeneratePasswordEncryptionKey() {
        return generatePasswordEncryptionKey;
    }

    public void setGeneratePasswordEncryptionKey(boolean generatePasswordEncryptionKey) {
        this.generatePasswordEncryptionKey = generatePasswordEncryptionKey;
    }

    public String getPasswordEncryptionKeyPassword() {
        return passwordEncryptionKeyPassword;
    }

    public void setPasswordEncryptionKeyPassword(String passwordEncryptionKeyPassword) {
        this.passwordEncryptionKeyPassword = passwordEncryptionKeyPassword;
    }
}
