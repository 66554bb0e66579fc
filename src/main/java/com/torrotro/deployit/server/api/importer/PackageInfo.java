package com.torrotro.deployit.server.api.importer;

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;

/**
 * What a package declares about itself: the application (a name, possibly with folders below the Applications root,
 * e.g. "dir/MyApp") and its version.
 */
public class PackageInfo {
    private final ImportSource source;
    private String applicationName;
    private String applicationVersion;
    private String directories = "/";

    public PackageInfo(ImportSource source) {
        this.source = source;
    }

    public ImportSource getSource() {
        return source;
    }

    /**
     * @return the repository id of the application: the Applications root, the directories and the application name.
     */
    public String getApplicationId() {
        return ConfigurationItemRoot.APPLICATIONS.getRootNodeName() + directories + applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    /**
     * @param directories the path between the Applications root and the application name, starting and ending with
     *                    '/' (just "/" for an application directly below the root).
     */
    public void setDirectories(String directories) {
        this.directories = directories;
    }
}
