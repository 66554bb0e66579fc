/*
 * Reports a missing permission as a DeployitException that the annotation maps to HTTP status 403.
 * Instances come only from forPermission, which fills the message template with the permission's
 * name and the item's id.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.permission.Permission;

/**
 * Thrown when the logged-in user lacks a permission.
 */
@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 403)
public class PermissionDeniedException extends DeployitException {

    private PermissionDeniedException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }

    public static PermissionDeniedException forPermission(Permission permission, String onConfigurationItem) {
        return new PermissionDeniedException("Permission %s is not granted to you on [%s]", permission.getPermissionName(), onConfigurationItem);
    }
}
