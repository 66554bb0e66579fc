/*
 * Gives each CI an id, a type and property access by name, routed through the registered
 * descriptor of its type. A type set explicitly wins over the class-derived one, so one Java class
 * can back several synthetic types. Identity follows the id: equals needs the same id and type,
 * hashCode uses the id alone, and a CI without an id equals only itself.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * The Java base of every CI class. Properties of synthetic types are held in a map; a CI made by
 * Descriptor.newInstance knows its (possibly synthetic) type, any other its class's type.
 */
@Metadata(virtual = true)
public class BaseConfigurationItem implements ConfigurationItem {
    private String id;
    private Type type;
    private String $token;
    private final Map<String, Object> syntheticProperties = new HashMap<String, Object>();

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        // Everything after the last slash, e.g. "Infrastructure/host/dir" gives "dir"; an id
        // without a slash is returned whole because lastIndexOf yields -1.
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    @Override
    public Type getType() {
        return type != null ? type : Type.valueOf(getClass());
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String get$token() {
        return $token;
    }

    public void set$token(String token) {
        this.$token = token;
    }

    public Map<String, Object> getSyntheticProperties() {
        return syntheticProperties;
    }

    @Override
    public boolean hasProperty(String name) {
        // Registration is checked first because getDescriptor throws for unknown types, so an
        // unregistered type just reports false.
        return DescriptorRegistry.exists(getType()) && getType().getDescriptor().getPropertyDescriptor(name) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        return (T) propertyDescriptor(name).get(this);
    }

    @Override
    public void setProperty(String name, Object value) {
        propertyDescriptor(name).set(this, value);
    }

    private PropertyDescriptor propertyDescriptor(String name) {
        // Shared by getProperty and setProperty, so both fail with a message naming the type and
        // the property; an unregistered type throws from the registry before this point.
        PropertyDescriptor pd = getType().getDescriptor().getPropertyDescriptor(name);
        if (pd == null) {
            throw new IllegalArgumentException("Type [" + getType() + "] has no property [" + name + "]");
        }
        return pd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Types must match too, so CIs that share an id but differ in type are not equal; hashCode
        // uses only the id, which keeps equal objects on equal hashes.
        return id != null && o instanceof ConfigurationItem && id.equals(((ConfigurationItem) o).getId())
                && getType().equals(((ConfigurationItem) o).getType());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return getType() + "[" + id + "]";
    }
}
