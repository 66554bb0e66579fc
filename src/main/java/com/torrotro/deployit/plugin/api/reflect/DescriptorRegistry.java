/*
 * Keeps one process-wide map from type to descriptor, in registration order, and every static
 * method works on that single LOCAL instance under the class lock. getDescriptorRegistry hands out
 * that instance only for the "local" type source, the value Type.getTypeSource returns. Types must
 * be registered before they are looked up: getDescriptor and lookupType throw for an unknown type
 * instead of returning null, and exists lets callers test first.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the descriptor of every known type; filled by LocalBooter.boot().
 */
public class DescriptorRegistry {
    static final String LOCAL_TYPE_SOURCE = "local";

    private static final DescriptorRegistry LOCAL = new DescriptorRegistry();

    private final Map<Type, Descriptor> descriptors = new LinkedHashMap<Type, Descriptor>();

    public static DescriptorRegistry getDescriptorRegistry(Object typeSource) {
        // The constant is the receiver, so a null type source gets this exception rather than a
        // NullPointerException.
        if (!LOCAL_TYPE_SOURCE.equals(typeSource)) {
            throw new IllegalArgumentException("No descriptor registry for type source [" + typeSource + "]");
        }
        return LOCAL;
    }

    public Type lookupType(Class<?> ciClass) {
        // The type name is derived from the class's package and simple name, e.g. Application in
        // the udm package gives "udm.Application".
        Type type = Type.valueOf(ciClass);
        if (!exists(type)) {
            throw new IllegalArgumentException("No type registered for " + ciClass.getName());
        }
        return type;
    }

    /** Used by the booter; a type is registered once, a second registration is refused. */
    public static synchronized void register(Descriptor descriptor) {
        // A duplicate is refused before anything is written, so the first registration of a type
        // stays in place.
        if (LOCAL.descriptors.containsKey(descriptor.getType())) {
            throw new IllegalArgumentException("Type [" + descriptor.getType() + "] is already registered");
        }
        LOCAL.descriptors.put(descriptor.getType(), descriptor);
    }

    public static synchronized Collection<Descriptor> getDescriptors() {
        // The copy is taken under the lock, so callers can iterate without holding it and later
        // registrations do not show up in the returned list.
        return Collections.unmodifiableList(new ArrayList<Descriptor>(LOCAL.descriptors.values()));
    }

    public static synchronized boolean exists(Type type) {
        return LOCAL.descriptors.containsKey(type);
    }

    public static synchronized Descriptor getDescriptor(Type type) {
        Descriptor descriptor = LOCAL.descriptors.get(type);
        if (descriptor == null) {
            throw new IllegalArgumentException("Unknown type [" + type + "]");
        }
        return descriptor;
    }

    /** All registered types that are strict subtypes of the given one. */
    public static synchronized Collection<Type> getSubtypes(Type type) {
        List<Type> subtypes = new ArrayList<Type>();
        // Each call scans every descriptor, so its cost grows with the registry; results keep
        // registration order and the returned list is a fresh one.
        for (Descriptor descriptor : LOCAL.descriptors.values()) {
            if (descriptor.getSuperTypes().contains(type)) {
                subtypes.add(descriptor.getType());
            }
        }
        return subtypes;
    }
}
