/*
 * Unchecked exception for I/O failures, built from a message, a cause, or both; the cause-only
 * form takes its message from the cause.
 */
package com.torrotro.deployit.exception;

/**
 * An unchecked wrapper for I/O failures.
 */
@SuppressWarnings("serial")
public class RuntimeIOException extends RuntimeException {

    public RuntimeIOException(String message) {
        super(message);
    }

    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public RuntimeIOException(Throwable cause) {
        super(cause);
    }
}
