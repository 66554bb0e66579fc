/*
 * Stores attributes in a plain hash map. Setting a name again overwrites its value, and
 * getAttribute returns null both for unset names and for names set to null.
 */
package com.torrotro.deployit.service.importer;

import com.torrotro.deployit.server.api.importer.ImportingContext;

import java.util.HashMap;
import java.util.Map;

/**
 * An importing context backed by a map; one per import.
 */
public class DefaultImportingContext implements ImportingContext {
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }
}
