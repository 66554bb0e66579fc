package com.torrotro.deployit.server.api.importer;

/**
 * Holds the state of one import between the steps of an {@link Importer}.
 */
public interface ImportingContext {

    void setAttribute(String name, Object value);

    Object getAttribute(String name);
}
