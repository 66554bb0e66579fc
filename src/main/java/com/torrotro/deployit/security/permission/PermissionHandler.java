package com.torrotro.deployit.security.permission;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Decides whether the logged-in user holds a {@link Permission}. The admin user holds every permission; no grants
 * are kept for other users, so they hold none.
 */
public class PermissionHandler {

    /**
     * Where a permission can be granted: globally, on configuration items, or both.
     */
    public enum Level {
        GLOBAL, CI, BOTH
    }

    static final String ADMIN = "admin";

    private final Permission permission;

    PermissionHandler(Permission permission) {
        this.permission = permission;
    }

    /**
     * @return whether the logged-in user may use the permission on the configuration item with this id.
     */
    public boolean hasPermission(String onConfigurationItem) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.isAuthenticated() && ADMIN.equals(authentication.getName());
    }

    @Override
    public String toString() {
        return "PermissionHandler[" + permission + "]";
    }
}
