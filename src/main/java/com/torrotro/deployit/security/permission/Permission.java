/*
 * Keeps a static registry of named permissions. definePermission builds each permission with its
 * own PermissionHandler and records it by name, and getAll exposes what has been recorded.
 * isApplicableTo uses the level and the optional root to decide whether a permission may be
 * granted on a given item id.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named permission, granted at a {@link PermissionHandler.Level}, optionally below one repository root.
 */
public class Permission {
    /**
     * Entries are keyed by name and kept in definition order; both methods that touch the map are
     * synchronized on the class.
     */
    private static final Map<String, Permission> ALL = new LinkedHashMap<String, Permission>();

    private final String permissionName;
    private final PermissionHandler.Level level;
    private final ConfigurationItemRoot root;
    private final boolean applicableToRoot;
    private final PermissionHandler permissionHandler;

    private Permission(String permissionName, PermissionHandler.Level level, ConfigurationItemRoot root, boolean applicableToRoot) {
        this.permissionName = permissionName;
        this.level = level;
        this.root = root;
        this.applicableToRoot = applicableToRoot;
        this.permissionHandler = new PermissionHandler(this);
    }

    public static Permission definePermission(String permissionName, PermissionHandler.Level level) {
        return definePermission(permissionName, level, null, false);
    }

    public static Permission definePermission(String permissionName, PermissionHandler.Level level, ConfigurationItemRoot root) {
        return definePermission(permissionName, level, root, false);
    }

    /**
     * @param applicableToRoot whether the permission can also be granted on the root node itself.
     */
    public static synchronized Permission definePermission(String permissionName, PermissionHandler.Level level, ConfigurationItemRoot root,
            boolean applicableToRoot) {
        Permission permission = new Permission(permissionName, level, root, applicableToRoot);
        // Defining a name again replaces the earlier entry in getAll and keeps its original
        // position; the earlier object stays usable by whoever holds it.
        ALL.put(permissionName, permission);
        return permission;
    }

    public static synchronized Collection<Permission> getAll() {
        // This is a read-only view of the live map, not a copy, so permissions defined later also
        // appear in it.
        return Collections.unmodifiableCollection(ALL.values());
    }

    public String getPermissionName() {
        return permissionName;
    }

    public PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    /**
     * @return whether the permission can be granted on the configuration item with this id.
     */
    public boolean isApplicableTo(String ciId) {
        // Global-only permissions are never granted on items, whatever the id.
        if (level == PermissionHandler.Level.GLOBAL) {
            return false;
        }
        if (root == null) {
            return true;
        }
        String rootNode = root.getRootNodeName();
        // With root node R, "R/x" matches, "R" matches only when applicableToRoot is set, and
        // "Rx/y" fails because a slash must follow the root name.
        return ciId.startsWith(rootNode + "/") || (applicableToRoot && ciId.equals(rootNode));
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
