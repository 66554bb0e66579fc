/*
 * Static checks that throw an unchecked exception of their own when a condition is false,
 * formatting the message only when parameters are given.
 */
package com.torrotro.deployit.checks;

/**
 * Argument and state checks that fail with the server's own exceptions.
 */
public final class Checks {

    private Checks() {
    }

    /**
     * Fails with IncorrectArgumentException, e.g. checkArgument(port > 0, "Port %d is not
     * positive", -1) gives "Port -1 is not positive".
     */
    public static void checkArgument(boolean condition, String messageTemplate, Object... params) {
        if (!condition) {
            throw new IncorrectArgumentException(messageTemplate, params);
        }
    }

    /**
     * Works like checkArgument but throws ConditionFailedException, which keeps failed state
     * checks apart from bad arguments.
     */
    public static void checkTrue(boolean condition, String messageTemplate, Object... params) {
        if (!condition) {
            throw new ConditionFailedException(messageTemplate, params);
        }
    }

    @SuppressWarnings("serial")
    public static class IncorrectArgumentException extends RuntimeException {
        public IncorrectArgumentException(String messageTemplate, Object... params) {
            // Without parameters the template is used verbatim, so a message such as "100% full"
            // is not passed to String.format.
            super(params == null || params.length == 0 ? messageTemplate : String.format(messageTemplate, params));
        }
    }

    @SuppressWarnings("serial")
    public static class ConditionFailedException extends RuntimeException {
        public ConditionFailedException(String messageTemplate, Object... params) {
            super(params == null || params.length == 0 ? messageTemplate : String.format(messageTemplate, params));
        }
    }
}
