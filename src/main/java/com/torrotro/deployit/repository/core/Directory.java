package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** A folder of CIs below a repository root. */
public class Directory extends BaseConfigurationItem {
}
