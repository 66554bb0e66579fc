/*
 * Unchecked wrapper that LicenseReader throws when the signature check itself cannot run.
 */
package com.torrotro.license;

public class UnableToValidateLicenseException extends RuntimeException {
    public UnableToValidateLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
