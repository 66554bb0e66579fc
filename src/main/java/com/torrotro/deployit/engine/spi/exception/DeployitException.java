package com.torrotro.deployit.engine.spi.exception;

/**
 * Base of the server's own exceptions. The message is a {@link String#format} template.
 * A subclass that carries an entity overrides {@link #getEntity()}; the REST layer then sends it back as XML
 * instead of the message.
 */
@SuppressWarnings("serial")
public class DeployitException extends RuntimeException {

    public DeployitException(String messageTemplate, Object... params) {
        super(format(messageTemplate, params));
    }

    public DeployitException(Throwable cause, String messageTemplate, Object... params) {
        super(format(messageTemplate, params), cause);
    }

    public DeployitException(Throwable cause) {
        super(cause);
    }

    public boolean hasEntity() {
        return getEntity() != null;
    }

    public Object getEntity() {
        return null;
    }

    private static String format(String messageTemplate, Object... params) {
        return params == null || params.length == 0 ? messageTemplate : String.format(messageTemplate, params);
    }
}
