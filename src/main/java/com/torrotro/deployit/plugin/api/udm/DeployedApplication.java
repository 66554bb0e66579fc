/*
 * Records one deployment: which version went to which environment and the deployeds it produced.
 * Version and environment become CI properties, and deployeds becomes SET_OF_CI with Deployed as
 * the referenced type.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.LinkedHashSet;
import java.util.Set;

/** A version deployed to an environment, with its deployeds. */
@SuppressWarnings("rawtypes")
public class DeployedApplication extends BaseConfigurationItem {
    @Property
    private Version version;

    @Property
    private Environment environment;

    @Property
    private Set<Deployed> deployeds = new LinkedHashSet<Deployed>();

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Set<Deployed> getDeployeds() {
        return deployeds;
    }

    public void addDeployed(Deployed deployed) {
        // The set is a LinkedHashSet, so deployeds keep insertion order and one equal by id and
        // type to an entry already present is not added again.
        deployeds.add(deployed);
    }
}
