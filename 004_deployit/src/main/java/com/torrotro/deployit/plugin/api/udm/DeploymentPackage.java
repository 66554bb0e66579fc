package com.torrotro.deployit.plugin.api.udm;

import java.util.LinkedHashSet;
import java.util.Set;

public class DeploymentPackage extends Version {
    @Property(asContainment = true)
    private Set<Deployable> deployables = new LinkedHashSet<Deployable>();

    public Set<Deployable> getDeployables() {
        return deployables;
    }
}
