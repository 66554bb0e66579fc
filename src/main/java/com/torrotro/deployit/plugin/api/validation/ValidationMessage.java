/*
 * Carries one validation failure for an item, optionally tied to one of its properties.
 */
package com.torrotro.deployit.plugin.api.validation;

/** A validation failure of a CI's property. */
public class ValidationMessage {
    private final String ciId;
    private final String propertyName;
    private final String message;

    public ValidationMessage(String ciId, String propertyName, String message) {
        this.ciId = ciId;
        this.propertyName = propertyName;
        this.message = message;
    }

    @Override
    public String toString() {
        // With ciId "Environments/Dev", propertyName "port" and message "required" this gives
        // "Environments/Dev.port: required"; a null propertyName drops the ".port" part.
        return ciId + (propertyName == null ? "" : "." + propertyName) + ": " + message;
    }
}
