package com.torrotro.deployit.plugin.api.reflect;

/**
 * The name of a configuration-item type, "prefix.Name". Its descriptor lives in the {@link DescriptorRegistry}.
 */
public final class Type {
    private static final String UDM_PACKAGE = "com.torrotro.deployit.plugin.api.udm";

    private final String prefix;
    private final String name;

    private Type(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    /**
     * The type of a built-in class: classes of the udm packages have prefix "udm", any other class the last
     * segment of its package (e.g. "core.Directory").
     */
    public static Type valueOf(Class<?> ciClass) {
        String pkg = ciClass.getPackage().getName();
        String prefix = pkg.equals(UDM_PACKAGE) || pkg.startsWith(UDM_PACKAGE + ".") ? "udm" : pkg.substring(pkg.lastIndexOf('.') + 1);
        return new Type(prefix, ciClass.getSimpleName());
    }

    public static Type valueOf(String typeName) {
        int dot = typeName.lastIndexOf('.');
        if (dot <= 0 || dot == typeName.length() - 1) {
            throw new IllegalArgumentException("Type name [" + typeName + "] is not of the form prefix.Name");
        }
        return new Type(typeName.substring(0, dot), typeName.substring(dot + 1));
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    /** The registry that defines this type; see {@link DescriptorRegistry#getDescriptorRegistry(Object)}. */
    public Object getTypeSource() {
        return DescriptorRegistry.LOCAL_TYPE_SOURCE;
    }

    /** Strict: a type is no subtype of itself. */
    public boolean isSubTypeOf(Type superType) {
        return getDescriptor().getSuperTypes().contains(superType);
    }

    /** Strict: a type is no supertype of itself. */
    public boolean isSuperTypeOf(Type subType) {
        return subType.isSubTypeOf(this);
    }

    public boolean instanceOf(Type superType) {
        return equals(superType) || isSubTypeOf(superType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && ((Type) o).prefix.equals(prefix) && ((Type) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return 31 * prefix.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return prefix + "." + name;
    }
}
