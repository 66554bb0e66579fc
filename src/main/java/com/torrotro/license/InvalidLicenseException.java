package com.torrotro.license;

/**
 * The license file is missing, unreadable, wrongly signed or has content that is not a valid license.
 */
@SuppressWarnings("serial")
public class InvalidLicenseException extends RuntimeException {

    public InvalidLicenseException(String message) {
        super(message);
    }

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
