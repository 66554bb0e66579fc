package com.torrotro.deployit.server.api.importer;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.server.api.util.IdGenerator;

import java.util.List;

/**
 * The configuration items read from a package: the application, its version (which belongs to the application) and
 * the version's deployables.
 */
public class ImportedPackage {
    private final PackageInfo packageInfo;
    private final Application application;
    private final Version version;
    private final List<Deployable> deployables = Lists.newArrayList();

    /**
     * Creates the application of the package info and a new deployment package for its version.
     */
    public ImportedPackage(PackageInfo packageInfo) {
        this(packageInfo, Type.valueOf(Application.class).getDescriptor().<Application> newInstance(packageInfo.getApplicationId()),
                Type.valueOf(DeploymentPackage.class).getDescriptor().<Version> newInstance(
                        IdGenerator.generateId(packageInfo.getApplicationId(), packageInfo.getApplicationVersion())));
    }

    public ImportedPackage(PackageInfo packageInfo, Application application, Version version) {
        this.packageInfo = packageInfo;
        this.application = application;
        this.version = version;
        version.setProperty("application", application);
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public Application getApplication() {
        return application;
    }

    public Version getVersion() {
        return version;
    }

    public Iterable<Deployable> getDeployables() {
        return deployables;
    }

    /**
     * Adds the deployable to the package and to its version's deployables.
     */
    public void addDeployable(Deployable deployable) {
        deployables.add(deployable);
        version.getDeployables().add(deployable);
    }
}
