package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** The base of the middleware types that deployeds are deployed to. */
@Metadata(virtual = true)
public class Container extends BaseConfigurationItem {
}
