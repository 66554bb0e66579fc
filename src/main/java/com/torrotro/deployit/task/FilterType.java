/*
 * Lists the kinds of filter: application, environment, cloud environment template, or none.
 */
package com.torrotro.deployit.task;

public enum FilterType {
    APPLICATION,
    ENVIRONMENT,
    NONE,
    CLOUD_ENVIRONMENT_TEMPLATE
}
