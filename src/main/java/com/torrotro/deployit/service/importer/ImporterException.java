package com.torrotro.deployit.service.importer;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

/**
 * Exception thrown when an error is encountered during importing of a package into the repository.
 *
 */
@HttpResponseCodeResult(statusCode = 400)
public class ImporterException extends DeployitException {

	/**
	 * Creates an exception with the indicated error message.
	 *
	 * @param messageTemplate The message to display when this exception is thrown and caught.
	 * @param params Optional parameters for formatting the message.
	 */
	public ImporterException(String messageTemplate, Object... params) {
		// The class annotation maps this exception to HTTP status 400. The template and parameters
		// are passed unchanged to DeployitException.
		super(messageTemplate, params);
	}

	/**
	 * Creates an exception with the indicated error message, which was caused by a specific Throwable.
	 *
	 * @param cause the Throwable that caused this exception.
	 * @param messageTemplate The message to display when this exception is thrown and caught.
	 * @param params Optional parameters for formatting the message.
	 */
	public ImporterException(Throwable cause, String messageTemplate, Object... params) {
		// Keeps the cause as well as the formatted message, so the underlying failure stays
		// attached.
		super(cause, messageTemplate, params);
	}

	/**
	 * Creates an exception caused by some throwable exception.
	 *
	 * @param cause The Throwable that caused this exception.
	 */
	public ImporterException(Throwable cause) {
		// No message template is supplied; only the cause is passed on.
		super(cause);
	}
}
