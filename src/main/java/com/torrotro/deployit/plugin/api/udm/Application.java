/*
 * Adds no properties; without an explicit type it is "udm.Application".
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

public class Application extends BaseConfigurationItem {
}
