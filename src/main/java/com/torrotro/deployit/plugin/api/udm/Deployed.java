/*
 * Links one deployable to the container it is deployed to. Both fields are built-in properties;
 * since they are typed by type variables, their erased bounds Deployable and Container decide the
 * kind, CI, and the referenced types.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** A deployable D deployed to a container C. */
@Metadata(virtual = true)
public class Deployed<D extends Deployable, C extends Container> extends BaseConfigurationItem implements EmbeddedDeployedContainer<D, C> {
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
