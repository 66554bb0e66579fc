/*
 * Describes one property and reads, writes, compares and defaults its value on a CI. The field
 * constructor infers kind and referenced type from the Java field's type, while the synthetic
 * constructor takes every flag explicitly. set passes each value through convert first, so callers
 * may hand in strings or any collection, whereas get returns what is stored unchanged. Synthetic
 * properties are kept in the CI's synthetic property map, which requires the CI to be a
 * BaseConfigurationItem; applyDefault acts on synthetic properties only.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * A property of a type. A built-in property is a field of the CI's class marked with {@link Property}; a synthetic
 * property is held in the CI's synthetic property map. String values given for boolean, integer, enum and date
 * properties are converted, and a collection is turned into the set or list its kind holds.
 */
public class PropertyDescriptor {
    /**
     * Used only to build the fully qualified name returned by getFqn and toString.
     */
    private final Type declaringType;
    private final String name;
    private final PropertyKind kind;
    private final Type referencedType;
    private final boolean asContainment;
    private final boolean password;
    private final boolean hidden;
    private final boolean required;
    private final boolean isTransient;
    private final String defaultValue;
    private final Set<String> aliases;
    /**
     * Null marks a synthetic property; get, set, applyDefault and enum conversion all branch on
     * it.
     */
    private final Field field;

    /** A synthetic property (used by the booter). */
    public PropertyDescriptor(Type declaringType, String name, PropertyKind kind, Type referencedType, boolean asContainment, boolean password,
                              boolean hidden, boolean required, boolean isTransient, String defaultValue, Set<String> aliases) {
        this.declaringType = declaringType;
        this.name = name;
        this.kind = kind;
        this.referencedType = referencedType;
        this.asContainment = asContainment;
        this.password = password;
        this.hidden = hidden;
        this.required = required;
        this.isTransient = isTransient;
        this.defaultValue = defaultValue;
        // Copied into a new LinkedHashSet, so later changes to the caller's set do not leak in and
        // the given order is kept.
        this.aliases = Collections.unmodifiableSet(new LinkedHashSet<String>(aliases));
        this.field = null;
    }

    /** A built-in property: a field marked with {@link Property} (used by the booter). */
    public PropertyDescriptor(Type declaringType, Field field) {
        this.declaringType = declaringType;
        this.name = field.getName();
        this.field = field;
        // Lets get and set reach private fields, which would otherwise fail with
        // IllegalAccessException.
        field.setAccessible(true);
        Class<?> fieldType = field.getType();
        // The first type argument is taken as the element type; the cast needs it to be a plain
        // class, and a field with no type arguments counts as holding Object.
        Class<?> elementType = field.getGenericType() instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] : Object.class;
        boolean ciElements = ConfigurationItem.class.isAssignableFrom(elementType);
        // The order of checks decides the kind: Set and List are tested before Map, and any
        // unmatched type, String included, ends as STRING. For example, Set<Container> gives
        // SET_OF_CI, and Set<String> gives SET_OF_STRING.
        if (fieldType == Boolean.class || fieldType == boolean.class) {
            kind = PropertyKind.BOOLEAN;
        } else if (fieldType == Integer.class || fieldType == int.class) {
            kind = PropertyKind.INTEGER;
        } else if (fieldType.isEnum()) {
            kind = PropertyKind.ENUM;
        } else if (Date.class.isAssignableFrom(fieldType)) {
            kind = PropertyKind.DATE;
        } else if (ConfigurationItem.class.isAssignableFrom(fieldType)) {
            kind = PropertyKind.CI;
        } else if (Set.class.isAssignableFrom(fieldType)) {
            kind = ciElements ? PropertyKind.SET_OF_CI : PropertyKind.SET_OF_STRING;
        } else if (List.class.isAssignableFrom(fieldType)) {
            kind = ciElements ? PropertyKind.LIST_OF_CI : PropertyKind.LIST_OF_STRING;
        } else if (Map.class.isAssignableFrom(fieldType)) {
            kind = PropertyKind.MAP_STRING_STRING;
        } else {
            kind = PropertyKind.STRING;
        }
        // For a CI field the field's own class is referenced; for a CI collection its element
        // class, e.g. Set<Deployable> refers to "udm.Deployable".
        referencedType = kind == PropertyKind.CI ? Type.valueOf(fieldType) : ciElements ? Type.valueOf(elementType) : null;
        // Only asContainment comes from the annotation, so the field must carry @Property or this
        // line throws; the remaining flags are fixed.
        asContainment = field.getAnnotation(Property.class).asContainment();
        password = false;
        hidden = false;
        required = false;
        isTransient = false;
        defaultValue = null;
        aliases = Collections.emptySet();
    }

    public String getName() {
        return name;
    }

    /** "prefix.Type.name" of the type that declares the property. */
    public String getFqn() {
        return declaringType + "." + name;
    }

    public PropertyKind getKind() {
        return kind;
    }

    /** The CI type of a CI, SET_OF_CI or LIST_OF_CI property; null for other kinds. */
    public Type getReferencedType() {
        return referencedType;
    }

    public boolean isAsContainment() {
        return asContainment;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public Object get(ConfigurationItem ci) {
        if (field == null) {
            // An absent entry yields null, and a CI that is not a BaseConfigurationItem fails this
            // cast.
            return ((BaseConfigurationItem) ci).getSyntheticProperties().get(name);
        }
        try {
            return field.get(ci);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(ConfigurationItem ci, Object value) {
        // Converting before the branch gives both storage paths the same normalized value.
        Object converted = convert(value);
        if (field == null) {
            ((BaseConfigurationItem) ci).getSyntheticProperties().put(name, converted);
            return;
        }
        try {
            field.set(ci, converted);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Values are equal; CIs are compared by id, and an empty collection or map equals null. */
    public boolean areEqual(ConfigurationItem ci1, ConfigurationItem ci2) {
        // comparable never returns null, so equals cannot throw here. For example, a null set of
        // CIs and an empty one both become an empty id set and compare equal.
        return comparable(get(ci1)).equals(comparable(get(ci2)));
    }

    private Object comparable(Object value) {
        switch (kind) {
            case CI:
                return value == null ? "" : ((ConfigurationItem) value).getId();
            case SET_OF_CI:
            case LIST_OF_CI:
                // CIs are reduced to their ids; a set ignores order, while a list keeps order and
                // duplicates, so ids [a, b] and [b, a] are equal only for SET_OF_CI.
                Collection<String> ids = kind == PropertyKind.SET_OF_CI ? new HashSet<String>() : new ArrayList<String>();
                if (value != null) {
                    for (Object ci : (Collection<?>) value) {
                        ids.add(((ConfigurationItem) ci).getId());
                    }
                }
                return ids;
            case SET_OF_STRING:
                return value == null ? Collections.emptySet() : value;
            case LIST_OF_STRING:
                return value == null ? Collections.emptyList() : value;
            case MAP_STRING_STRING:
                return value == null ? Collections.emptyMap() : value;
            default:
                // Scalar kinds map null to "", so a missing string value equals an empty one.
                return value == null ? "" : value;
        }
    }

    /** Sets a synthetic property to its default value; collections and maps start empty. */
    void applyDefault(ConfigurationItem ci) {
        // Built-in fields keep their Java initializers; only map-held properties are defaulted.
        if (field != null) {
            return;
        }
        switch (kind) {
            case SET_OF_STRING:
                set(ci, new LinkedHashSet<String>(split(defaultValue)));
                break;
            case LIST_OF_STRING:
                set(ci, split(defaultValue));
                break;
            case SET_OF_CI:
                set(ci, new LinkedHashSet<ConfigurationItem>());
                break;
            case LIST_OF_CI:
                set(ci, new ArrayList<ConfigurationItem>());
                break;
            case MAP_STRING_STRING:
                set(ci, new HashMap<String, String>());
                break;
            default:
                // A scalar without a default is left out of the map, so get returns null for it.
                if (defaultValue != null) {
                    set(ci, defaultValue);
                }
        }
    }

    private static List<String> split(String value) {
        List<String> result = new ArrayList<String>();
        // A null value gives an empty list; each piece is trimmed and blank pieces are dropped.
        for (String s : value == null ? new String[0] : value.split(",")) {
            if (!s.trim().isEmpty()) {
                result.add(s.trim());
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Object value) {
        // A collection of the wrong shape is copied, e.g. the list [x, x, y] for SET_OF_STRING
        // becomes {x, y} in first-seen order; a Set for a set kind, or a List for a list kind, is
        // stored as the given instance.
        if (value instanceof Collection && (kind == PropertyKind.SET_OF_CI || kind == PropertyKind.SET_OF_STRING) && !(value instanceof Set)) {
            return new LinkedHashSet<Object>((Collection<?>) value);
        }
        if (value instanceof Collection && (kind == PropertyKind.LIST_OF_CI || kind == PropertyKind.LIST_OF_STRING) && !(value instanceof List)) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        // Only strings are parsed; null and other objects are stored as given.
        if (!(value instanceof String)) {
            return value;
        }
        String s = (String) value;
        switch (kind) {
            case BOOLEAN:
                // Any text other than "true", ignoring case, becomes false, e.g. "yes" gives
                // false.
                return Boolean.valueOf(s.trim());
            case INTEGER:
                // A blank string clears the value; non-numeric text throws NumberFormatException.
                return s.trim().isEmpty() ? null : Integer.valueOf(s.trim());
            case ENUM:
                // A synthetic enum has no Java enum class, so it stays a string; for a field the
                // trimmed text must match a constant name exactly or valueOf throws.
                return field == null ? s : Enum.valueOf((Class<Enum>) field.getType(), s.trim());
            case DATE:
                // Parsed in the XML Schema dateTime lexical form; a blank string gives null.
                return s.trim().isEmpty() ? null : DatatypeConverter.parseDateTime(s.trim()).getTime();
            default:
                return s;
        }
    }

    @Override
    public String toString() {
        // Same text as getFqn, so a descriptor prints as its type name followed by the property
        // name.
        return getFqn();
    }
}
