package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** A version of an application; its name is the version string. */
@Metadata(virtual = true)
public class Version extends BaseConfigurationItem {
    @Property
    private Application application;

    @Property
    private Boolean exportAllPasswords = false;

    @Property
    private Boolean exportOnlyPasswordPlaceholders = false;

    public Application getApplication() {
        return application;
    }

    public String getVersion() {
        return getName();
    }
}
