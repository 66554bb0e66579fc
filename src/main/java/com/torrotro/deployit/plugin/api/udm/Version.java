/*
 * Ties a version to its application and holds its deployables, the only property declared as
 * containment. The two Boolean flags are BOOLEAN properties that start false. getVersion returns
 * the id's last segment, e.g. "Applications/App/1.0" gives "1.0".
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.LinkedHashSet;
import java.util.Set;

/** A version of an application; its name is the version string. */
@Metadata(virtual = true)
public class Version extends BaseConfigurationItem {
    @Property
    private Application application;

    @Property
    private Boolean exportAllPasswords = false;

    @Property
    private Boolean exportOnlyPasswordPlaceholders = false;

    @Property(asContainment = true)
    private Set<Deployable> deployables = new LinkedHashSet<Deployable>();

    public Application getApplication() {
        return application;
    }

    public Set<Deployable> getDeployables() {
        return deployables;
    }

    public String getVersion() {
        return getName();
    }
}
