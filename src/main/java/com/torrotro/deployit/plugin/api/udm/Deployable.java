package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** The base of what a deployment package holds. */
@Metadata(virtual = true)
public class Deployable extends BaseConfigurationItem {
}
