package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Parameters;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes a type: its Java class (for a synthetic type the class of its nearest built-in super type), its direct
 * super types, its properties and, for deployeds, the deployable and container types it joins.
 */
public class Descriptor {
    private final Type type;
    private final Class<?> javaClass;
    private final List<Type> directSuperTypes;
    private final boolean virtual;
    private final Type deployableType;
    private final Type containerType;
    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<String, PropertyDescriptor>();

    /** The descriptor of a built-in CI class (used by the booter). */
    public Descriptor(Class<?> javaClass) {
        this.type = Type.valueOf(javaClass);
        this.javaClass = javaClass;
        this.directSuperTypes = new ArrayList<Type>();
        Class<?> superclass = javaClass.getSuperclass();
        if (superclass != null && ConfigurationItem.class.isAssignableFrom(superclass)) {
            directSuperTypes.add(Type.valueOf(superclass));
        }
        for (Class<?> superInterface : javaClass.getInterfaces()) {
            if (ConfigurationItem.class.isAssignableFrom(superInterface)) {
                directSuperTypes.add(Type.valueOf(superInterface));
            }
        }
        Metadata metadata = javaClass.getAnnotation(Metadata.class);
        this.virtual = javaClass.isInterface() || (metadata != null && metadata.virtual());
        TypeVariable<?>[] params = javaClass.getTypeParameters();
        boolean joins = EmbeddedDeployedContainer.class.isAssignableFrom(javaClass) && params.length == 2;
        this.deployableType = joins ? Type.valueOf((Class<?>) params[0].getBounds()[0]) : null;
        this.containerType = joins ? Type.valueOf((Class<?>) params[1].getBounds()[0]) : null;
        addFields(javaClass);
    }

    private void addFields(Class<?> declaringClass) {
        if (declaringClass.getSuperclass() != null) {
            addFields(declaringClass.getSuperclass());
        }
        for (Field field : declaringClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(Property.class)) {
                properties.put(field.getName(), new PropertyDescriptor(Type.valueOf(declaringClass), field));
            }
        }
    }

    /**
     * The descriptor of a synthetic type (used by the booter): it has the Java class and the properties of its
     * super type, followed by its own; a deployable or container type that is not given is the super type's.
     */
    public Descriptor(Type type, Descriptor superDescriptor, boolean virtual, Type deployableType, Type containerType,
                      Collection<PropertyDescriptor> ownProperties) {
        this.type = type;
        this.javaClass = superDescriptor.javaClass;
        this.directSuperTypes = Collections.singletonList(superDescriptor.type);
        this.virtual = virtual;
        this.deployableType = deployableType != null ? deployableType : superDescriptor.deployableType;
        this.containerType = containerType != null ? containerType : superDescriptor.containerType;
        properties.putAll(superDescriptor.properties);
        for (PropertyDescriptor pd : ownProperties) {
            properties.put(pd.getName(), pd);
        }
    }

    public Type getType() {
        return type;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public Type getDeployableType() {
        return deployableType;
    }

    public Type getContainerType() {
        return containerType;
    }

    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return Collections.unmodifiableCollection(properties.values());
    }

    /** Null when the type has no such property. */
    public PropertyDescriptor getPropertyDescriptor(String name) {
        return properties.get(name);
    }

    public boolean isAssignableTo(Type other) {
        return type.instanceOf(other);
    }

    public boolean isAssignableTo(Class<?> other) {
        return isAssignableTo(Type.valueOf(other));
    }

    /** Every type this one inherits from, directly or indirectly (itself excluded). */
    Set<Type> getSuperTypes() {
        Set<Type> result = new LinkedHashSet<Type>();
        for (Type superType : directSuperTypes) {
            result.add(superType);
            if (DescriptorRegistry.exists(superType)) {
                result.addAll(DescriptorRegistry.getDescriptor(superType).getSuperTypes());
            }
        }
        return result;
    }

    /**
     * A new CI of this type with the given id; synthetic properties start at their default (collections empty).
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance(String id) {
        if (javaClass.isInterface() || Modifier.isAbstract(javaClass.getModifiers())) {
            throw new IllegalStateException("Cannot instantiate type [" + type + "]: " + javaClass.getName() + " is not a concrete class");
        }
        BaseConfigurationItem ci;
        try {
            ci = (BaseConfigurationItem) javaClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot instantiate type [" + type + "]", e);
        }
        ci.setId(id);
        ci.setType(type);
        for (PropertyDescriptor pd : properties.values()) {
            pd.applyDefault(ci);
        }
        return (T) ci;
    }

    /** The control task of this name: a public method of the type's class taking no argument or Parameters. */
    public MethodDescriptor getControlTask(String name) {
        for (Method method : javaClass.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.getName().equals(name) && (params.length == 0 || (params.length == 1 && params[0] == Parameters.class))) {
                return new MethodDescriptor(method);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Descriptor[" + type + "]";
    }
}
