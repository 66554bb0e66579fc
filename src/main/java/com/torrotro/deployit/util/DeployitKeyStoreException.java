package com.torrotro.deployit.util;

/**
 * The password encryption key could not be generated, stored or loaded (e.g. a wrong key store password).
 */
@SuppressWarnings("serial")
public class DeployitKeyStoreException extends RuntimeException {

    public DeployitKeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
