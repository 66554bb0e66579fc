/*
 * Wraps a runtime failure from scanning an artifact's placeholders as a DeployitException that the
 * annotation maps to HTTP status 400. The message carries the artifact id and the cause's message.
 */
package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

/**
 * Thrown when the placeholders of an artifact cannot be scanned.
 */
@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 400)
public class PlaceholderScanningFailedException extends DeployitException {

    private PlaceholderScanningFailedException(Throwable cause, String messageTemplate, Object... params) {
        super(cause, messageTemplate, params);
    }

    /**
     * The method is declared void but always throws, and the original exception is kept as the
     * cause.
     */
    public static void throwException(String id, RuntimeException cause) {
        throw new PlaceholderScanningFailedException(cause, "Could not scan the placeholders of [%s]: %s", id, cause.getMessage());
    }
}
