package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * General {@link Permission} instances used in Deployit.
 */
public final class DeployitPermissions {

	/**
	 * Global permission to perform discovery.
	 */
	public static final Permission DISCOVERY = Permission.definePermission("discovery", PermissionHandler.Level.GLOBAL);

	/**
	 * Global permission to assign a task.
	 */
	public static final Permission TASK_ASSIGN = Permission.definePermission("task#assign", PermissionHandler.Level.GLOBAL);

	/**
	 * Global permission to preview steps of a task.
	 */
	public static final Permission TASK_PREVIEWSTEP = Permission.definePermission("task#preview_step", PermissionHandler.Level.GLOBAL);

	/**
	 * Permission to execute control tasks, both globally and on configuration items.
	 */
	public static final Permission CONTROLTASK_EXECUTE = Permission.definePermission("controltask#execute",
	        PermissionHandler.Level.BOTH);

	/**
	 * Permission to import a package into the Applications root.
	 */
	public static final Permission IMPORT_INITIAL = Permission.definePermission("import#initial", PermissionHandler.Level.CI,
	        Metadata.ConfigurationItemRoot.APPLICATIONS, true);

	/**
	 * Permission to import an upgrade of a package into the Applications root.
	 */
	public static final Permission IMPORT_UPGRADE = Permission.definePermission("import#upgrade", PermissionHandler.Level.CI,
	        Metadata.ConfigurationItemRoot.APPLICATIONS, true);

	/**
	 * Permission to remove imported packages from the Applications root.
	 */
	public static final Permission IMPORT_REMOVE = Permission.definePermission("import#remove", PermissionHandler.Level.CI,
	        Metadata.ConfigurationItemRoot.APPLICATIONS, true);

	/**
	 * Permission to perform an initial deployment in the Environments root.
	 */
	public static final Permission DEPLOY_INITIAL = Permission.definePermission("deploy#initial", PermissionHandler.Level.CI,
	        Metadata.ConfigurationItemRoot.ENVIRONMENTS, true);

	/**
	 * Permission to perform an upgrade deployment in the Environments root.
	 */
	public static final Permission DEPLOY_UPGRADE = Permission.definePermission("deploy#upgrade", PermissionHandler.Level.CI,
	        Metadata.ConfigurationItemRoot.ENVIRONMENTS, true);

	/**
	 * Permission to undeploy from the Environments root.
	 */
	public static final Permission UNDEPLOY = Permission.definePermission("deploy#undeploy", PermissionHandler.Level.CI,
	        Metadata.ConfigurationItemRoot.ENVIRONMENTS, true);

	/**
	 * Permission to move steps of a task.
	 */
	public static final Permission TASK_MOVESTEP = Permission.definePermission("task#move_step", PermissionHandler.Level.BOTH,
	        Metadata.ConfigurationItemRoot.ENVIRONMENTS);

	/**
	 * Permission to skip steps of a task.
	 */
	public static final Permission TASK_SKIPSTEP = Permission.definePermission("task#skip_step", PermissionHandler.Level.BOTH,
	        Metadata.ConfigurationItemRoot.ENVIRONMENTS);

	/**
	 * Permission to take over a task.
	 */
	public static final Permission TASK_TAKEOVER = Permission.definePermission("task#takeover", PermissionHandler.Level.BOTH,
	        Metadata.ConfigurationItemRoot.ENVIRONMENTS);

	/**
	 * Global permission to view reports.
	 */
	public static final Permission REPORT_VIEW = Permission.definePermission("report#view", PermissionHandler.Level.GLOBAL);

}
