package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** The parameters of a control task. */
public class Parameters extends BaseConfigurationItem {
}
