/*
 * Same shape as Deployed, but the container is itself a deployed or embedded deployed, so embedded
 * deployeds can nest. C erases to EmbeddedDeployedContainer, which extends ConfigurationItem, so
 * the container field still gets kind CI and references "udm.EmbeddedDeployedContainer".
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** An embedded deployable D deployed into the deployed (or embedded deployed) C. */
@Metadata(virtual = true)
@SuppressWarnings("rawtypes")
public class EmbeddedDeployed<D extends EmbeddedDeployable, C extends EmbeddedDeployedContainer> extends BaseConfigurationItem
        implements EmbeddedDeployedContainer<D, C> {
    @Property
    private D deployable;

    @Property
    private C container;

    @Override
    public D getDeployable() {
        return deployable;
    }

    public void setDeployable(D deployable) {
        this.deployable = deployable;
    }

    @Override
    public C getContainer() {
        return container;
    }

    public void setContainer(C container) {
        this.container = container;
    }
}
