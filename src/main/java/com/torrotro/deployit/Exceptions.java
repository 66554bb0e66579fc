package com.torrotro.deployit;

/**
 * Helpers for reporting exceptions to clients.
 */
public class Exceptions {

    /**
     * The messages of the exception and of its causes, one a line (a cause whose message repeats the previous one
     * is left out; one without a message shows its class name).
     */
    public static String getAllMessages(Throwable exception) {
        StringBuilder messages = new StringBuilder();
        String previous = null;
        for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
            String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
            if (previous != null && (previous.equals(message) || previous.equals(t.toString()))) {
                continue;
            }
            if (messages.length() > 0) {
                messages.append('\n');
            }
            messages.append(message);
            previous = message;
        }
        return messages.toString();
    }
}
