/*
 * Contract each CI meets: an id and a type, plus property access by name.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

public interface ConfigurationItem {
    String getId();

    /** The last segment of the id. */
    String getName();

    Type getType();

    boolean hasProperty(String name);

    <T> T getProperty(String name);

    void setProperty(String name, Object value);
}
