package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** The base of deployables nested in another deployable. */
@Metadata(virtual = true)
public class EmbeddedDeployable extends BaseConfigurationItem {
}
