package com.torrotro.deployit.exception;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

/**
 * Thrown when a configuration item or task that was asked for does not exist.
 */
@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 404)
public class NotFoundException extends DeployitException {

    public NotFoundException(String message, Object... params) {
        super(message, params);
    }
}
